package export

import transformer.ExportFailure
import transformer.ExportListeners
import transformer.ExportResult

/** Kind 2 tells a failed export's listener of the failure; kind 4 tells the listeners of a result. */
class PostedTask(val target: Any?, val payload: Any?, val kind: Int) : Runnable {
    override fun run() {
        // Every kind but 2 takes the result path, so an unknown kind casts target to
        // ExportListeners.
        when (kind) {
            2 -> (payload as ExportFailure).let { it.listener.onError(it) }
            else -> for (listener in (target as ExportListeners).listeners) listener.onCompleted(payload as ExportResult)
        }
    }
}
