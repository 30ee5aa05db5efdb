/*
 * Format handlers keyed by code: 0 is JPEG, 1 PNG and 3 WEBP; other codes, such as 2, find none.
 */
package formats

import android.graphics.Bitmap
import android.util.SparseArray
import compress.FormatHandler

object Formats {
    val handlers = SparseArray<FormatHandler>().apply {
        put(0, FormatHandler(Bitmap.CompressFormat.JPEG))
        put(1, FormatHandler(Bitmap.CompressFormat.PNG))
        put(3, FormatHandler(Bitmap.CompressFormat.WEBP))
    }
}
