/*
 * Writes warnings to the Android log under the tag Logs.
 */
package log

import android.util.Log

object Logs {
    fun warn(message: String) {
        Log.w("Logs", message)
    }
}
