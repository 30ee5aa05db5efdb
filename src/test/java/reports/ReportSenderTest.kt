package reports

import app.tasks2.TaskDispatcher
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import priority.UploadPriority
import transport.UploadContext
import transport.UploadRuntime

@RunWith(RobolectricTestRunner::class)
class ReportSenderTest {
    @Test
    fun uploadsAtHighestPriorityAndCountsDownOnFailure() {
        val received = UploadRuntime.get().uploader.backend.received
        received.clear()
        val latch = CountDownLatch(2)
        TaskDispatcher(ReportSender(lazy { UploadContext("reports") }), latch, 29).run()
        assertEquals(listOf(UploadContext("reports", UploadPriority.HIGHEST)), received)
        TaskDispatcher(ReportSender(lazy { throw IllegalStateException() }), latch, 29).run()
        assertEquals(0L, latch.count)
    }
}
