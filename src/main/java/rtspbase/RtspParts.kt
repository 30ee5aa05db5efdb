/*
 * Builds, sends and resends RTSP requests for the RtspClient held in second: buildRequest takes
 * the next CSeq and adds the client's agent, session and, when set, Authorization; send stores the
 * request as first and in the client's pending map before writing its lines; and retryLast
 * rebuilds the last request with a new CSeq and the current session and credentials.
 * PlaybackFailure is an IOException with either a message or a cause.
 */
package rtspbase

import android.net.Uri
import collect.FrozenListBuilder
import java.io.IOException
import rtsp.PendingRequest
import rtsp.RtspClient
import rtsp.RtspHeaders
import rtsp.RtspMessages
import support.Composite

// A response is (status, headers, body); the client's sender is (last CSeq, last request, client).
class RtspParts(var number: Int, var first: Any?, val second: Any?) {
    fun buildRequest(method: Int, sessionId: String?, headers: Map<String, String>, uri: Uri): PendingRequest {
        val client = second as RtspClient
        // Drops user info, e.g. "u:p@host:554" becomes "host:554"; an authority without @ stays
        // whole.
        val target = uri.buildUpon().encodedAuthority(uri.encodedAuthority?.substringAfter('@')).build()
        val builder = Composite(++number, client.agent, sessionId)
        val credentials = client.credentials
        val auth = client.authInfo
        if (credentials != null && auth != null) builder.add("Authorization", auth.header(credentials, target, method))
        headers.forEach { (name, value) -> builder.add(name, value) }
        return PendingRequest(method, RtspHeaders(builder), target)
    }

    fun send(request: PendingRequest) {
        val client = second as RtspClient
        first = request
        client.pendingRequests.put(request.headers.get("CSeq")!!.toInt(), request)
        val lines = FrozenListBuilder<String>(8).add(RtspMessages.methodName(request.method) + " " + request.uri + " RTSP/1.0")
        request.headers.multimap.map.forEach { (name, values) -> values.forEach { lines.add("$name: $it") } }
        client.writer.send(lines.add("").add("").build())
    }

    fun retryLast() {
        val last = first as PendingRequest
        // Headers that buildRequest regenerates are dropped, and each other header keeps only its
        // last value.
        val extra = last.headers.multimap.map.filterKeys { it !in listOf("CSeq", "User-Agent", "Session", "Authorization") }
        send(buildRequest(last.method, (second as RtspClient).sessionId, extra.mapValues { it.value.last() }, last.uri))
    }
}

open class PlaybackFailure : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
