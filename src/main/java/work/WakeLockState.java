/*
 * Holds one PowerManager wake lock that WakeLockTask acquires and releases.
 */
package work;

import android.os.PowerManager;

public final class WakeLockState {
    public final PowerManager.WakeLock wakeLock;

    public WakeLockState(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }
}
