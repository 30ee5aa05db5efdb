/*
 * Drives one RTSP session over an interleaved TCP connection: start sends OPTIONS, then each
 * setupNext call sends SETUP for the next track, and once every track is set up it sends PLAY from
 * the pending seek position. Every request is built and sent by the RtspParts sender, which
 * numbers it, files it in pendingRequests by CSeq and passes its lines to the InterleavedWriter. A
 * failed write reaches the session listener through fail. KeepAlive re-sends OPTIONS on its
 * handler at a fixed interval.
 */
package rtsp

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import app.tasks2.TaskDispatcher
import collect.FrozenList
import java.io.OutputStream
import java.util.Locale
import rtspbase.PlaybackFailure
import rtspbase.RtspParts
import util.Util

// State: -1 not started, 0 started, 1 set up (or paused), 2 playing.
class RtspClient(
    var uri: Uri,
    val sessionListener: SessionListener,
    val playbackListener: PlaybackListener,
    val agent: String,
    val writer: InterleavedWriter,
) {
    interface SessionListener {
        fun onSessionFailure(message: String, cause: Throwable?)
    }

    interface PlaybackListener {
        fun onTimingReceived(startTimeMs: Long, timings: FrozenList<TrackTimings>)
    }

    init {
        // The failed lines are dropped; only the exception reaches the listener.
        writer.onSendingFailed = { _, e -> fail(this, e) }
    }

    /**
     * buildRequest pre-increments the counter, so the first request carries CSeq 1.
     */
    val sender = RtspParts(0, null, this)
    val pendingRequests = SparseArray<PendingRequest>()
    var state = -1
    /**
     * Null unless the URI's user info has a colon: "u:p" gives user u and password p.
     */
    var credentials = RtspMessages.credentials(uri)
    var sessionId: String? = null
    var authAttempted = false
    var authInfo: RtspMessages.Authentication? = null
    var keepAlive: KeepAlive? = null
    var timeoutMs = 60000L
    var pendingSeekUs = Util.TIME_UNSET
    private var setUp = 0
    var tracks: List<Uri> = emptyList()
        set(value) {
            // A new track list restarts SETUP numbering and channels from zero.
            field = value
            setUp = 0
        }

    fun start() {
        state = 0
        sender.send(sender.buildRequest(4, null, emptyMap(), uri))
    }

    fun setupNext() {
        if (setUp < tracks.size) {
            // Track n uses channels 2n and 2n+1, e.g. the third track (setUp 2) gets
            // interleaved=4-5.
            val transport = "RTP/AVP/TCP;unicast;interleaved=${2 * setUp}-${2 * setUp + 1}"
            sender.send(sender.buildRequest(10, sessionId, mapOf("Transport" to transport), tracks[setUp++]))
        } else {
            // e.g. pendingSeekUs 2500000 gives npt=2.500-; Locale.US keeps the decimal point a
            // period.
            val startS = if (pendingSeekUs == Util.TIME_UNSET) 0.0 else pendingSeekUs / 1e6
            sender.send(sender.buildRequest(6, sessionId, mapOf("Range" to String.format(Locale.US, "npt=%.3f-", startS)), uri))
        }
    }

    companion object {
        /**
         * A null exception message arrives as the text "null".
         */
        fun fail(client: RtspClient, failure: Exception) = client.sessionListener.onSessionFailure(failure.message.toString(), failure)
    }
}

class PendingRequest(val method: Int, val headers: RtspHeaders, val uri: Uri)

class KeepAlive(val client: RtspClient, val intervalMs: Long) : Runnable {
    var started = false
    val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    override fun run() {
        client.sender.send(client.sender.buildRequest(4, client.sessionId, emptyMap(), client.uri))
        handler.postDelayed(this, intervalMs)
    }
}

class InterleavedWriter(val output: OutputStream) {
    var onSendingFailed: ((List<*>?, Exception) -> Unit)? = null

    fun send(lines: List<String>) {
        TaskDispatcher(this, lines.joinToString(RtspMessages.LINE_SEPARATOR).toByteArray(), lines).run()
    }
}

class UdpUnsupportedFailure(message: String) : PlaybackFailure(message)
