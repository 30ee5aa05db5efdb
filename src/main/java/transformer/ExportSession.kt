package transformer

import android.media.metrics.EditingEndedEvent
import android.media.metrics.EditingSession
import android.media.metrics.MediaItemInfo
import android.os.Looper
import android.os.SystemClock
import java.io.Closeable
import util.HandlerWrapper

/** Runs exports on the thread of [handler]; [current] is the export in progress. */
class ExportSession(val handler: HandlerWrapper, val metrics: ExportMetrics, private val metricsEnabled: Boolean) {
    var current: ExportRunner? = null

    fun isMetricsEnabled() = metricsEnabled

    fun verifyThread() = check(Looper.myLooper() == handler.handler.looper) { "Export used from the wrong thread" }
}

class ExportMetrics(val reporter: MetricsReporter) {
    private val createdMs = SystemClock.elapsedRealtime()

    /** Milliseconds since these metrics were created, at least [minimumMs]. */
    fun eventTime(minimumMs: Long) = maxOf(minimumMs, SystemClock.elapsedRealtime() - createdMs)

    fun fillResult(builder: EditingEndedEvent.Builder, result: ExportResult) {
        builder.setFinalProgressPercent(100f)
        if (result.audioEncoder != null) builder.addOperationType(EditingEndedEvent.OPERATION_TYPE_AUDIO_TRANSCODE)
        if (result.videoEncoder != null) builder.addOperationType(EditingEndedEvent.OPERATION_TYPE_VIDEO_TRANSCODE)
    }
}

/** Reports to [session] when there is one; the ended event goes out once. */
class MetricsReporter(var session: EditingSession?) : Closeable {
    var reported = false

    override fun close() {
        session?.close()
        session = null
    }
}

object MetricsCompat {
    fun newEndedEventBuilder(timeSinceCreatedMs: Long) =
        EditingEndedEvent.Builder(EditingEndedEvent.FINAL_STATE_SUCCEEDED).setTimeSinceCreatedMillis(timeSinceCreatedMs)
}

object MetricsCollector {
    fun inputItemInfos(inputs: List<*>) = inputs.map {
        MediaItemInfo.Builder().setDurationMillis((it as ProcessedInput).durationMs).build()
    }

    fun outputItemInfo(result: ExportResult) = MediaItemInfo.Builder()
        .setDurationMillis(result.inputs.sumOf { (it as ProcessedInput).durationMs })
        .apply { listOfNotNull(result.audioEncoder, result.videoEncoder).forEach { addCodecName(it) } }.build()
}
