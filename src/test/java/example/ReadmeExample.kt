package example

import android.net.Uri
import app.tasks2.TaskDispatcher
import channels.Link
import collect.FrozenList
import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rtsp.InterleavedWriter
import rtsp.RtspClient
import rtsp.TrackTimings

// The README's example: a request from an RTSP server handed to TaskDispatcher 13, and the client's answer printed.
@RunWith(RobolectricTestRunner::class)
class ReadmeExample {
    @Test
    fun answerServerRequest() {
        val out = ByteArrayOutputStream()
        val listener = object : RtspClient.SessionListener, RtspClient.PlaybackListener {
            override fun onSessionFailure(message: String, cause: Throwable?) = println("failed: $message")
            override fun onTimingReceived(startTimeMs: Long, timings: FrozenList<TrackTimings>) {}
        }
        val client = RtspClient(Uri.parse("rtsp://localhost/stream"), listener, listener, "example", InterleavedWriter(out))
        val request = FrozenList.copyOf(listOf("GET_PARAMETER rtsp://localhost/stream RTSP/1.0", "CSeq: 7", ""))
        TaskDispatcher(Link(client), request, 13).run()
        println(out.toString())
    }
}
