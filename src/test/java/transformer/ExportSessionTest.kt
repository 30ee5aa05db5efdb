package transformer

import android.media.metrics.MediaMetricsManager
import android.os.Handler
import android.os.Looper
import app.tasks2.TaskDispatcher
import collect.FrozenListBuilder
import common.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import util.HandlerWrapper

@RunWith(RobolectricTestRunner::class)
class ExportSessionTest {
    private val handler = HandlerWrapper(Handler(Looper.getMainLooper()))
    private var result: ExportResult? = null
    private var failure: ExportFailure? = null
    private val listener = object : ExportListener {
        override fun onCompleted(result: ExportResult) { this@ExportSessionTest.result = result }
        override fun onError(failure: ExportFailure) { this@ExportSessionTest.failure = failure }
    }

    @Test
    fun failureReachesListenerOnHandlerThread() {
        val failure = ExportFailure(listener, IllegalStateException("no encoder"))
        TaskDispatcher(Ref(handler), failure, 7).run()
        assertNull(this.failure)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(failure, this.failure)
    }

    @Test
    fun finishPostsResultAndReportsMetricsWhenOn() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(MediaMetricsManager::class.java)!!
        for (metricsOn in listOf(false, true)) {
            val reporter = MetricsReporter(manager.createEditingSession())
            val session = ExportSession(handler, ExportMetrics(reporter), metricsOn)
            val runner = ExportRunner(ExportResult.Builder(), ExportListeners(session).apply { listeners.add(listener) })
            session.current = runner
            val inputs = FrozenListBuilder<ProcessedInput>(1).add(ProcessedInput(2000))
            TaskDispatcher(ExportCompletion(Ref(runner), Triple("muxer", "aac", "avc")), inputs, 9).run()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("aac", "avc", 2000L), result!!.let { listOf(it.audioEncoder, it.videoEncoder, (it.inputs[0] as ProcessedInput).durationMs) })
            assertNull(session.current)
            assertEquals(metricsOn, reporter.reported)
            assertEquals(metricsOn, reporter.session == null)
        }
    }
}
