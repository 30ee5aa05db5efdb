package record

import android.os.Looper
import channels.SinkHolder
import channels.ValueTriple
import events.StreamSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    class Recorded : StreamSink {
        val values = mutableListOf<Any?>()
        val errors = mutableListOf<String?>()
        override fun send(value: Any?) { values += value }
        override fun error(code: String, message: String?, details: Any?) { errors += message }
    }

    private val states = Recorded()
    private val bytes = Recorded()
    private fun recorder(encoder: String) = AudioRecorder(RecordConfig(encoder), RecordListener(ValueTriple(states), SinkHolder(bytes)))

    @Test
    fun recordsStreamsBytesAndStatesPausesAndStops() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(5)
                data.fill(7, offset, offset + 4)
                return 4
            }
        })
        val recorder = recorder("pcm16bits")
        recorder.start()
        Thread.sleep(50)
        recorder.pause()
        while (!recorder.resumeSignal.hasQueuedThreads()) Thread.sleep(1)
        recorder.resume()
        recorder.stop()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1, 0, 1, 2), states.values)
        assertTrue(bytes.values.isNotEmpty() && bytes.values.all { (it as ByteArray).contentEquals(byteArrayOf(7, 7, 7, 7)) })
    }

    @Test
    fun aFailedStartReachesBothStreams() {
        recorder("mp3").apply { start(); stop() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Unknown encoder: mp3"), states.errors)
        assertEquals(listOf("Unknown encoder: mp3"), bytes.errors)
        assertEquals(listOf(2), states.values)
    }
}
