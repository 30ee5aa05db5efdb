package util;

import java.util.concurrent.atomic.AtomicBoolean;
import work.WakeLockState;

public final class WakeLockTask implements Runnable {
    public final Object target;
    public final Object payload;
    public final int kind;

    public WakeLockTask(Object target, Object payload, int kind) {
        this.target = target;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Kind 0, the only kind used: hold the state's wake lock until the flag is cleared.
        WakeLockState state = (WakeLockState) target;
        AtomicBoolean enabled = (AtomicBoolean) payload;
        // This thread holds the lock for the whole wait, so run should not be called on a thread
        // others need.
        state.wakeLock.acquire();
        // Clearing an AtomicBoolean wakes no one, so the flag is polled.
        while (enabled.get()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and still reaches the release below.
                break;
            }
        }
        // Released exactly once for the single acquire above.
        state.wakeLock.release();
    }
}
