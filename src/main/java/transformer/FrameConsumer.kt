/*
 * A single-method interface, so a lambda can receive each Bitmap.
 */
package transformer

import android.graphics.Bitmap

fun interface FrameConsumer {
    fun onBitmap(bitmap: Bitmap)
}
