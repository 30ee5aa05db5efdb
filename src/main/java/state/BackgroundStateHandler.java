/*
 * Holds a foreground handler and background and foreground state slots, both starting at the same
 * initial state; StateUpdateTask replaces the foreground one.
 */
package state;

import util.LooperHandler;

public final class BackgroundStateHandler {
    public final LooperHandler foregroundHandler;
    public Object backgroundState;
    public Object foregroundState;

    public BackgroundStateHandler(LooperHandler foregroundHandler, Object initialState) {
        this.foregroundHandler = foregroundHandler;
        backgroundState = initialState;
        foregroundState = initialState;
    }
}
