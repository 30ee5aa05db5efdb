/*
 * Holds a fixed reference to its PlayerImpl.
 */
package exo;

public final class PlayerComponentListener {
    public final PlayerImpl player;

    public PlayerComponentListener(PlayerImpl player) {
        this.player = player;
    }
}
