/*
 * Wraps a Handler; post queues the task on its looper and drops the boolean result.
 */
package util;

import android.os.Handler;

public final class LooperHandler {
    public final Handler handler;

    public LooperHandler(Handler handler) {
        this.handler = handler;
    }

    public void post(Runnable task) {
        handler.post(task);
    }
}
