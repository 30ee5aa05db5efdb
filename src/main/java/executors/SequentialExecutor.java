/*
 * Queues commands, each wrapped together with this executor, and passes them one at a time to a
 * backing executor; scheduleNext hands over the next one.
 */
package executors;

import app.tasks.TaskRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SequentialExecutor implements Executor {
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public SequentialExecutor(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable command) {
        queue.offer(new TaskRunnable(this, command, 19));
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void scheduleNext() {
        // With an empty queue, active becomes null, so the next execute starts the queue again.
        active = queue.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
