/*
 * Runs commands one at a time on another executor: each is queued inside a TaskDispatcher, and
 * because active stays set until scheduleNext runs again, later commands wait until then.
 */
package work

import app.tasks2.TaskDispatcher
import java.util.ArrayDeque
import java.util.concurrent.Executor

class SerialExecutor(private val executor: Executor) : Executor {
    private val queue = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        queue.offer(TaskDispatcher(command, this, 23))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = queue.poll()
        active?.let { executor.execute(it) }
    }
}
