package images

import android.os.Handler
import android.os.Looper
import app.tasks2.TaskDispatcher
import events.Reply

class MethodCall(val arguments: Any?)

class CompressJob(val call: MethodCall, private val result: Reply) {
    // The caller's result is answered on the main thread.
    fun reply(bytes: ByteArray?) {
        // A null bytes value is posted too.
        Handler(Looper.getMainLooper()).post(TaskDispatcher(result, bytes, 16))
    }
}
