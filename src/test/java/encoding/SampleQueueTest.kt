package encoding

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import app.tasks2.TaskDispatcher
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SampleQueueTest {
    @Test
    fun holdsSamplesUntilTheTrackIsSet() {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "out.mp4")
        val queue = SampleQueue(MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4))
        val queueSample = { b: Int -> TaskDispatcher(queue, Sample(ByteBuffer.wrap(byteArrayOf(b.toByte())), MediaCodec.BufferInfo().apply { set(0, 1, 0, 0) }), 22).run() }
        queueSample(1)
        queueSample(2)
        assertArrayEquals(byteArrayOf(), file.readBytes())
        queue.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1))
        queueSample(3)
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
    }
}
