package rtsp

import android.net.Uri
import android.os.Looper
import app.tasks2.TaskDispatcher
import channels.Link
import collect.FrozenList
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RtspClientTest {
    private val out = ByteArrayOutputStream()
    private val failures = ArrayList<Throwable?>()
    private val timings = ArrayList<Any>()
    private lateinit var client: RtspClient
    private lateinit var link: Link

    private fun start(uri: String) {
        val session = object : RtspClient.SessionListener {
            override fun onSessionFailure(message: String, cause: Throwable?) { failures.add(cause) }
        }
        val playback = object : RtspClient.PlaybackListener {
            override fun onTimingReceived(startTimeMs: Long, timings: FrozenList<TrackTimings>) { this@RtspClientTest.timings.addAll(listOf(startTimeMs, timings)) }
        }
        client = RtspClient(Uri.parse(uri), session, playback, "agent", InterleavedWriter(out))
        link = Link(client)
        client.start()
    }

    // Hands in a message and gives back what the client wrote in answer.
    private fun receive(vararg lines: String): String {
        out.reset()
        TaskDispatcher(link, FrozenList.copyOf(lines.toList()), 13).run()
        return out.toString()
    }

    // A response to the last request sent, with the given headers and body.
    private fun reply(status: String, vararg headers: String, body: String = "") =
        receive("RTSP/1.0 $status", "CSeq: ${client.sender.number}", *headers, "", body)

    @Test
    fun playsThroughOptionsDescribeSetupPlay() {
        start("rtsp://host/s")
        assertEquals("OPTIONS rtsp://host/s RTSP/1.0\r\nCSeq: 1\r\nUser-Agent: agent\r\n\r\n", out.toString())
        assertEquals("DESCRIBE rtsp://host/s RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: agent\r\nAccept: application/sdp\r\n\r\n",
            reply("200 OK", "Public: OPTIONS, DESCRIBE, SETUP, PLAY"))
        assertEquals("SETUP rtsp://host/s/trackID=1 RTSP/1.0\r\nCSeq: 3\r\nUser-Agent: agent\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n",
            reply("200 OK", body = "v=0\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1"))
        assertEquals("PLAY rtsp://host/s RTSP/1.0\r\nCSeq: 4\r\nUser-Agent: agent\r\nSession: abc\r\nRange: npt=0.000-\r\n\r\n",
            reply("200 OK", "Session: abc;timeout=30", "Transport: RTP/AVP/TCP;interleaved=0-1"))
        reply("200 OK", "Range: npt=1.5-", "RTP-Info: url=rtsp://host/s/trackID=1;seq=5;rtptime=100")
        assertEquals(1500L, timings[0])
        val timing = (timings[1] as List<*>)[0] as TrackTimings
        assertEquals(listOf(5, 100L, Uri.parse("rtsp://host/s/trackID=1")), listOf(timing.sequenceNumber, timing.rtpTimestamp, timing.uri))
        out.reset()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("OPTIONS rtsp://host/s RTSP/1.0\r\nCSeq: 5\r\nUser-Agent: agent\r\nSession: abc\r\n\r\n", out.toString())
    }

    @Test
    fun answersServerRequestWith405() {
        start("rtsp://host/s")
        assertEquals("RTSP/1.0 405 Method Not Allowed\r\nCSeq: 9\r\nUser-Agent: agent\r\n\r\n",
            receive("GET_PARAMETER rtsp://host/s RTSP/1.0", "CSeq: 9", "", ""))
    }

    @Test
    fun retries401OnceWithAuthorization() {
        start("rtsp://user:pass@host/s")
        assertEquals("OPTIONS rtsp://host/s RTSP/1.0\r\nCSeq: 2\r\nUser-Agent: agent\r\nAuthorization: Basic dXNlcjpwYXNz\r\n\r\n",
            reply("401 Unauthorized", "WWW-Authenticate: Basic realm=\"r\""))
        assertEquals("", reply("401 Unauthorized", "WWW-Authenticate: Basic realm=\"r\""))
        assertEquals("OPTIONS 401", failures.single()!!.message)
    }

    @Test
    fun redirectDescribesTheNewLocation() {
        start("rtsp://host/s")
        reply("200 OK")
        assertTrue(reply("302 Moved", "Location: rtsp://other/t").startsWith("DESCRIBE rtsp://other/t RTSP/1.0\r\n"))
        assertEquals(Uri.parse("rtsp://other/t"), client.uri)
    }

    @Test
    fun udpSetupRefusedWith461() {
        start("rtsp://host/s")
        client.sender.send(client.sender.buildRequest(10, null, mapOf("Transport" to "RTP/AVP;unicast;client_port=5000-5001"), client.uri))
        reply("461 Unsupported Transport")
        assertTrue(failures.single() is UdpUnsupportedFailure)
    }

    @Test
    fun malformedRtpInfoGivesNoTimings() {
        start("rtsp://host/s")
        client.state = 1
        client.setupNext()
        reply("200 OK", "RTP-Info: seq=x")
        assertEquals(listOf(0L, emptyList<TrackTimings>()), timings)
    }
}
