/*
 * After timeoutMillis, runs a TaskRunnable for this limiter and the token on the main looper; the
 * token also tags the posted callback in the handler.
 */
package support;

import android.os.Handler;
import android.os.Looper;

import app.tasks.TaskRunnable;

import shared.CallbackHost;

import work.WorkToken;

public class WorkTimeLimiter {
    public final CallbackHost launcher;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WorkTimeLimiter(CallbackHost launcher) {
        this.launcher = launcher;
    }

    public void track(WorkToken token, long timeoutMillis) {
        handler.postDelayed(new TaskRunnable(this, token, 25), token, timeoutMillis);
    }
}
