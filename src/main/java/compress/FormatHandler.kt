/*
 * Re-encodes image bytes in one fixed format: it decodes with a sample size, scales to
 * width×height, rotates and compresses to the stream. Only JPEG with keepExif takes a detour
 * through a cache file, so that chosen source tags can be written in before the bytes are copied
 * out.
 */
package compress

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream

// EXIF names of the tags that a compressed JPEG keeps
private val COPIED_TAGS = listOf("DateTime", "DateTimeOriginal", "Make", "Model", "GPSLatitude", "GPSLatitudeRef",
    "GPSLongitude", "GPSLongitudeRef", "GPSAltitude", "GPSAltitudeRef")

class FormatHandler(private val format: Bitmap.CompressFormat) {
    fun compress(context: Context, bytes: ByteArray, stream: OutputStream, width: Int, height: Int, quality: Int, rotation: Int, keepExif: Boolean, inSampleSize: Int) {
        val options = BitmapFactory.Options().also { it.inSampleSize = inSampleSize }
        // With inSampleSize 2, a 4000×3000 image decodes at 2000×1500 and is then scaled to
        // width×height.
        val scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options), width, height, true)
        val matrix = Matrix().also { it.postRotate(rotation.toFloat()) }
        // A 90 or 270 degree rotation gives a bitmap whose width and height are swapped.
        val bitmap = Bitmap.createBitmap(scaled, 0, 0, width, height, matrix, true)
        if (!keepExif || format != Bitmap.CompressFormat.JPEG) {
            bitmap.compress(format, quality, stream)
            return
        }
        // ExifInterface saves only to a file, so the JPEG passes through one in the cache.
        val file = File.createTempFile("compress", ".jpg", context.cacheDir)
        try {
            file.outputStream().use { bitmap.compress(format, quality, it) }
            val source = ExifInterface(ByteArrayInputStream(bytes))
            val target = ExifInterface(file.path)
            // A rotated image no longer needs the source's orientation.
            val tags = if (rotation == 0) COPIED_TAGS + ExifInterface.TAG_ORIENTATION else COPIED_TAGS
            for (tag in tags) {
                source.getAttribute(tag)?.let { target.setAttribute(tag, it) }
            }
            target.saveAttributes()
            file.inputStream().use { it.copyTo(stream) }
        } finally {
            // The temp file is deleted even when compressing, tag copying or copying out throws.
            file.delete()
        }
    }
}
