/*
 * Records microphone PCM on a worker thread and hands states and errors to the caller's streams on
 * the main thread. start launches the task and waits on a latch. pause and resume work through a
 * paused flag, a pending state and a semaphore. stop clears running, releases a permit and joins
 * the thread.
 */
package record

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import app.tasks2.TaskDispatcher
import channels.SinkHolder
import channels.ValueTriple
import encoding.AudioEncoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import recorder.RecordState

/**
 * The defaults are the pcm16bits encoder, 44100 Hz and one channel; any channel count other than 1
 * records as stereo.
 */
class RecordConfig(val encoder: String = "pcm16bits", val sampleRate: Int = 44100, val numChannels: Int = 1)

class StateEvents(private val states: ValueTriple) {
    fun emit(state: RecordState) {
        Handler(Looper.getMainLooper()).post(TaskDispatcher(states, state, 27))
    }
}

// Hands the recorder's states and errors to the caller's streams on the main thread.
class RecordListener(private val states: ValueTriple, val bytes: SinkHolder) {
    val events = StateEvents(states)

    fun onError(e: Exception) {
        val main = Handler(Looper.getMainLooper())
        // The error goes to both the state stream and the byte stream, so each listener learns of
        // it.
        main.post(TaskDispatcher(states, e, 28))
        main.post(TaskDispatcher(bytes, e, 25))
    }
}

class AudioReader(config: RecordConfig, format: MediaFormat) {
    private val channels = if (config.numChannels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
    private val encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING)
    private val buffer = ByteArray(AudioRecord.getMinBufferSize(config.sampleRate, channels, encoding))
    val audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, channels, encoding, buffer.size)

    fun read(): ByteArray {
        val count = audioRecord.read(buffer, 0, buffer.size)
        // Copying trims to the bytes read and survives the next read overwriting the buffer; a
        // zero or negative result yields an empty array.
        return if (count > 0) buffer.copyOf(count) else ByteArray(0)
    }

    fun release() {
        audioRecord.stop()
        audioRecord.release()
    }
}

class AudioRecorder(val config: RecordConfig, val listener: RecordListener) {
    @Volatile var reader: AudioReader? = null
    @Volatile var pauseRequest: RecordState? = null
    val paused = AtomicBoolean()
    val resumeSignal = Semaphore(0)
    private val running = AtomicBoolean()
    private var thread: Thread? = null

    fun start() {
        val latch = CountDownLatch(1)
        running.set(true)
        thread = Thread(TaskDispatcher(this, latch, 24)).also { it.start() }
        // Blocks until the latch handed to the task reaches zero; if it never does, start never
        // returns.
        latch.await()
    }

    fun notifyStarted() = listener.events.emit(RecordState.RECORD)

    fun isRunning() = running.get()

    fun pause() {
        // A permit left by an earlier resume must not end this pause at once.
        resumeSignal.drainPermits()
        pauseRequest = RecordState.PAUSE
        paused.set(true)
    }

    fun resume() {
        pauseRequest = null
        // Only a recorder that was paused gets a permit and a RECORD event, so a second resume
        // does nothing.
        if (paused.getAndSet(false)) {
            resumeSignal.release()
            listener.events.emit(RecordState.RECORD)
        }
    }

    fun stop() {
        running.set(false)
        pauseRequest = null
        paused.set(false)
        // The permit lets any wait on resumeSignal return, so a paused recording can end before
        // join waits for the thread.
        resumeSignal.release()
        thread?.join()
    }

    fun release(reader: AudioReader?, encoder: AudioEncoder?) {
        running.set(false)
        reader?.release()
        encoder?.stop()
        listener.events.emit(RecordState.STOP)
    }
}
