package encoding

import android.os.Handler
import android.os.Looper
import app.tasks2.TaskDispatcher
import channels.SinkHolder

interface AudioEncoder {
    fun start() {}
    fun encode(bytes: ByteArray)
    fun stop() {}
}

// Streams the recorded 16-bit PCM to the caller as it is read.
class PcmStreamEncoder(private val holder: SinkHolder) : AudioEncoder {
    override fun encode(bytes: ByteArray) {
        // Each chunk is posted to the main looper in turn, so chunks reach the sink in read order.
        Handler(Looper.getMainLooper()).post(TaskDispatcher(holder, bytes, 26))
    }
}
