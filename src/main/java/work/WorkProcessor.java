/*
 * Maps running work ids to their futures under lock: startWork records a future, and stopWork
 * removes it, stores the reason on the token, cancels with interruption and posts a TaskRunnable
 * for the id to the main looper.
 */
package work;

import android.os.Handler;
import android.os.Looper;

import app.tasks.TaskRunnable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;

import shared.WorkId;

public class WorkProcessor {
    public final Object lock = new Object();
    public final ArrayList<ExecutionCallback> executionListeners = new ArrayList<>();
    private final HashMap<WorkId, Future<?>> running = new HashMap<>();

    public void startWork(WorkToken token, Future<?> work) {
        synchronized (lock) {
            running.put(token.id, work);
        }
    }

    public void stopWork(WorkToken token, int reason) {
        Future<?> work;
        synchronized (lock) {
            work = running.remove(token.id);
        }
        // An unknown or already stopped id returns here, so repeated stops cancel once.
        if (work == null) {
            return;
        }
        token.stopReason = reason;
        work.cancel(true);
        new Handler(Looper.getMainLooper()).post(new TaskRunnable(this, token.id, 24));
    }
}
