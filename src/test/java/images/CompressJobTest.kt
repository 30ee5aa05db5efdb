package images

import android.graphics.BitmapFactory
import android.os.Looper
import app.tasks2.TaskDispatcher
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CompressJobTest {
    private fun compress(jpeg: ByteArray, format: Int): Any? {
        var answer: Any? = "none"
        val call = MethodCall(listOf(jpeg, 20, 10, 80, 90, true, format, false, 1))
        TaskDispatcher(CompressJob(call) { answer = it }, RuntimeEnvironment.getApplication(), 15).run()
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun compressesAJpegAndAnswersNullForAnUnknownFormat() {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val out = compress(jpeg, 0) as ByteArray
        val bitmap = BitmapFactory.decodeByteArray(out, 0, out.size)
        assertEquals(listOf(10, 20), listOf(bitmap.width, bitmap.height))
        assertEquals(null, compress(jpeg, 2))
    }
}
