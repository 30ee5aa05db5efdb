/*
 * HandlerWrapper sends a runnable as a message carrying a what code and returns whether it was
 * queued; Logger passes errors to Log.e.
 */
package util

import android.os.Handler
import android.os.Message
import android.util.Log

class HandlerWrapper(val handler: Handler) {
    fun post(what: Int, runnable: Runnable) = handler.sendMessage(Message.obtain(handler, runnable).also { it.what = what })
}

object Logger {
    fun error(tag: String, message: String, error: Throwable) = Log.e(tag, message, error)
}
