package transformer

import common.Ref

interface ExportListener {
    fun onCompleted(result: ExportResult)
    fun onError(failure: ExportFailure)
}

class ExportFailure(val listener: ExportListener, val error: Exception)

class ExportResult(val inputs: List<*>, val audioEncoder: String?, val videoEncoder: String?) {
    class Builder {
        var inputs: List<*> = emptyList<Any>()
        var audioEncoder: String? = null
        var videoEncoder: String? = null

        /**
         * Takes the current field values. Later reassignments on the builder do not change the
         * built result.
         */
        fun build() = ExportResult(inputs, audioEncoder, videoEncoder)
    }
}

/** One input of an export, as it was processed. */
class ProcessedInput(val durationMs: Long)

/** The listeners of the exports of [target]. */
class ExportListeners(val target: ExportSession) {
    val listeners = ArrayList<ExportListener>()
}

class ExportRunner(val resultBuilder: ExportResult.Builder, val listeners: ExportListeners)

/** [runnerHolder] holds the running export; second and third of [identifiers] name its audio and video encoders. */
class ExportCompletion(val runnerHolder: Ref, val identifiers: Triple<*, *, *>)
