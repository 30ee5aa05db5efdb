/*
 * Holds a fixed WakeLockState reference, stored as manager.
 */
package power;

import work.WakeLockState;

public final class WakeLockController {
    public final WakeLockState manager;

    public WakeLockController(WakeLockState manager) {
        this.manager = manager;
    }
}
