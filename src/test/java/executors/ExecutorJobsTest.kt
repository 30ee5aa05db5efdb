package executors

import android.os.Process
import android.os.StrictMode
import app.tasks2.TaskDispatcher
import common.Holder
import components.*
import inject.ValueProvider
import java.util.concurrent.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import work.SerialExecutor

@RunWith(RobolectricTestRunner::class)
class ExecutorJobsTest {
    private fun checkOrderPastFailure(wrap: (Executor) -> Executor) {
        val pending = LinkedBlockingQueue<Runnable>()
        val executor = wrap(Executor { pending.add(it) })
        val ran = ArrayList<Int>()
        executor.execute { ran.add(1) }
        executor.execute { throw Exception() }
        executor.execute { ran.add(3) }
        assertEquals(1, pending.size)
        while (pending.isNotEmpty()) runCatching { pending.poll().run() }
        assertEquals(listOf(1, 3), ran)
    }

    @Test
    fun executorsKeepOrderPastFailure() {
        checkOrderPastFailure(::SequentialExecutor)
        checkOrderPastFailure(::SerialExecutor)
    }

    @Test
    fun appliesThreadSetup() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        TaskDispatcher(ThreadSetup(10, policy), Runnable {
            assertEquals("10 $policy", "${Process.getThreadPriority(Process.myTid())} ${StrictMode.getThreadPolicy()}")
        }, 10).run()
    }

    @Test
    fun runsCallableIntoFuture() {
        val (future, failed) = listOf(CallFuture(), CallFuture())
        TaskDispatcher(Callable { 42 }, Holder(future), 11).run()
        TaskDispatcher(Callable { throw Exception() }, Holder(failed), 11).run()
        assertTrue(future.get() == 42 && failed.isCompletedExceptionally)
    }

    @Test
    fun deferredValueArrivesOnce() {
        val provider = DeferredProvider { assertEquals("v", it.get()) }
        val value = ValueProvider { "v" }
        TaskDispatcher(provider, value, 3).run()
        assertEquals(null to "v", provider.handler to provider.get())
        assertThrows(IllegalStateException::class.java) { TaskDispatcher(provider, value, 3).run() }
    }

    @Test
    fun providerJoinsLazyCollection() {
        val collection = LazyCollection()
        TaskDispatcher(collection, ValueProvider { "a" }, 4).run()
        assertEquals(setOf("a"), collection.get())
        TaskDispatcher(collection, ValueProvider { "b" }, 4).run()
        assertEquals(setOf("a", "b"), collection.values)
    }
}
