/*
 * Handles RTSP replies for a client: a describe turns media sections into track URIs and starts
 * setup, and a pause sets state 1 and continues setup if a seek is pending.
 */
package channels

import errors.ParseFailure
import rtsp.RtspClient
import rtsp.RtspMessages
import util.Util

class Link(val target: Any) {
    // bundle.second is SdpParser's result: the session-level attributes, then one map per media section.
    fun onDescribe(bundle: Bundle) {
        val client = target as RtspClient
        @Suppress("UNCHECKED_CAST")
        val sections = bundle.second as List<Map<String, String>>
        client.tracks = sections.drop(1).map {
            // A media section lacking a control attribute throws ParseFailure before tracks are
            // assigned or setup begins.
            RtspMessages.resolve(client.uri, it["control"] ?: throw ParseFailure.malformed("Missing control attribute", null))
        }
        client.setupNext()
    }

    fun onPause() {
        val client = target as RtspClient
        client.state = 1
        if (client.pendingSeekUs != Util.TIME_UNSET) client.setupNext()
    }
}

class Bundle(val first: Any?, val second: Any?, val kind: Int)
