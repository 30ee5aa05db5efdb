package jobs

import android.app.job.JobParameters
import app.tasks.TaskRunnable
import batching.BatchSender
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import core.SpecHolder
import java.util.concurrent.CompletableFuture
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import registry.JobRegistry
import shared.*
import support.WorkTimeLimiter
import work.*

@RunWith(RobolectricTestRunner::class)
class SchedulingJobsTest {
    private val events = ArrayList<Any?>()
    private fun slot(key: String, active: Boolean) =
        JobSlot { events.add(key) }.apply { current = JobEntry(key, SpecHolder(JobSpec { active })) {} }

    @Test
    fun startsEntryInSlot() {
        lateinit var slot: JobSlot
        slot = JobSlot { events.add(slot.current?.key()) }
        TaskRunnable(slot, JobEntry("k", null) { events.add("start") }, 14).run()
        assertEquals(listOf("start", "k"), events)
    }

    @Test
    fun waitingSlotStartsRunning() {
        val registry = JobRegistry()
        val (inactive, active) = listOf(slot("i", false), slot("a", true))
        registry.waiting.addAll(listOf(inactive, active))
        registry.byKey.putAll(mapOf("i" to inactive.current, "a" to active.current))
        TaskRunnable(registry, inactive, 15).run()
        TaskRunnable(registry, active, 15).run()
        assertEquals(listOf(setOf<Any>(), setOf(inactive, active), setOf("a")), listOf(registry.waiting, registry.running, registry.byKey.keys))
        assertEquals(listOf("i", "a", "i"), events)
    }

    @Test
    fun deliversBatch() {
        TaskRunnable(BatchSender { events.add(it) }, arrayListOf(1), 16).run()
        assertEquals(listOf(listOf(1)), events)
    }

    @Test
    fun finishesScheduledJob() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        TaskRunnable(service, JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null), 17).run()
        val shadow = Shadow.extract<ShadowJobService>(service)
        assertTrue(shadow.getIsJobFinished() && !shadow.getIsRescheduleNeeded())
    }

    @Test
    fun stopsWorkAtTimeLimitAndTellsListeners() {
        val processor = WorkProcessor()
        repeat(2) { processor.executionListeners.add(ExecutionCallback { id, again -> events.add("${id.workSpecId} $again") }) }
        val token = WorkToken(WorkId("w"))
        val work = CompletableFuture<Unit>()
        processor.startWork(token, work)
        TaskRunnable(WorkTimeLimiter(CallbackHost(processor)), token, 25).run()
        assertTrue(work.isCancelled && events.isEmpty() && token.stopReason == 3)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("w false", "w false"), events)
    }
}
