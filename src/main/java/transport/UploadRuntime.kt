/*
 * UploadContext names a backend and a priority and copies itself with a new priority; Uploader
 * forwards a context and attempt number to its backend, and UploadRuntime.get returns one shared
 * instance.
 */
package transport

import priority.UploadPriority

data class UploadContext(val backendName: String, val priority: UploadPriority = UploadPriority.DEFAULT) {
    fun withPriority(priority: UploadPriority) = copy(priority = priority)
}

class Uploader(val backend: UploadBackend) {
    fun upload(context: UploadContext, attemptNumber: Int) = backend.receive(context, attemptNumber)
}

class UploadRuntime private constructor(val uploader: Uploader) {
    companion object {
        private val instance = UploadRuntime(Uploader(UploadBackend()))

        fun get() = instance
    }
}
