/*
 * Parses and formats RTSP text: method codes are 1-based places in a fixed list, headers yield
 * authentication, session, range start and per-track RTP info, and SdpParser splits a body into a
 * session map plus one map per media section. Authentication turns credentials into a Basic or
 * Digest value. Rejected input throws ParseFailure.malformed, but parseMethod uses require.
 */
package rtsp

import android.net.Uri
import collect.FrozenList
import collect.FrozenListBuilder
import errors.ParseFailure
import java.security.MessageDigest
import java.util.Base64
import java.util.regex.Pattern
import support.Composite
import util.Util

object RtspMessages {
    @JvmField val STATUS_LINE: Pattern = Pattern.compile("RTSP/1\\.0 (\\d+) .*")
    @JvmField val REQUEST_LINE: Pattern = Pattern.compile("([A-Z_]+) (\\S+) RTSP/1\\.0")
    const val LINE_SEPARATOR = "\r\n"
    /**
     * Code n is element n-1, so OPTIONS is 4, PLAY 6 and SETUP 10; reordering the list changes
     * every code.
     */
    private val METHODS = listOf("ANNOUNCE", "DESCRIBE", "GET_PARAMETER", "OPTIONS", "PAUSE", "PLAY", "PLAY_NOTIFY",
        "RECORD", "REDIRECT", "SETUP", "SET_PARAMETER", "TEARDOWN")

    fun methodName(method: Int) = METHODS[method - 1]

    fun parseMethod(name: String) = METHODS.indexOf(name).also { require(it >= 0) } + 1

    /**
     * "OPTIONS, PLAY" gives [4, 6]; a null header gives an empty list, and one unknown name fails
     * the whole list.
     */
    fun parsePublicMethods(header: String?) = header?.split(",")?.map { parseMethod(it.trim()) } ?: emptyList()

    /**
     * Splits at the first colon only, so "u:p:q" gives user u and password "p:q".
     */
    fun credentials(uri: Uri) = uri.userInfo?.split(":", limit = 2)?.takeIf { it.size == 2 }?.let { it[0] to it[1] }

    fun parseAuthentication(header: String): Authentication {
        val params = Regex("(\\w+)=\"([^\"]*)\"").findAll(header).associate { it.groupValues[1] to it.groupValues[2] }
        val realm = params["realm"] ?: ""
        // The scheme is the text before the first space, compared case-sensitively; a header
        // without a space is compared whole.
        return when (header.substringBefore(' ')) {
            "Basic" -> Authentication(1, realm, "", "")
            "Digest" -> Authentication(2, realm, params["nonce"] ?: "", params["opaque"] ?: "")
            else -> throw ParseFailure.malformed("Unsupported authentication: $header", null)
        }
    }

    fun parseSession(header: String): SessionInfo {
        val match = Regex("([\\w$\\-.+]+)(?:;\\s?timeout=(\\d+))?").matchEntire(header)
            ?: throw ParseFailure.malformed("Invalid session header: $header", null)
        // The timeout is in seconds: "abc;timeout=30" gives id abc and 30000 ms; without one it is
        // 60000.
        return SessionInfo(match.groupValues[1], match.groups[2]?.value?.let { it.toLong() * 1000 } ?: 60000L)
    }

    /**
     * An absolute reference is used as is; otherwise it is appended as encoded path, e.g. base
     * path /s with "track1" gives /s/track1.
     */
    fun resolve(base: Uri, reference: String): Uri =
        Uri.parse(reference).takeIf { it.isAbsolute } ?: base.buildUpon().appendEncodedPath(reference).build()

    class SessionInfo(val id: String, val timeoutMs: Long)

    // scheme: 1 Basic, 2 Digest
    class Authentication(val scheme: Int, val realm: String, val nonce: String, val opaque: String) {
        fun header(credentials: Pair<String, String>, uri: Uri, method: Int): String {
            val (user, password) = credentials
            // Only scheme 1 takes the Basic path; any other value is hashed as Digest.
            if (scheme == 1) return "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
            val response = md5(md5("$user:$realm:$password") + ":$nonce:" + md5(methodName(method) + ":$uri"))
            return "Digest username=\"$user\", realm=\"$realm\", nonce=\"$nonce\", uri=\"$uri\", response=\"$response\"" +
                if (opaque.isEmpty()) "" else ", opaque=\"$opaque\""
        }

        private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

class RtspHeaders(builder: Composite) {
    val multimap = Multimap(builder.values.mapValues { FrozenList.copyOf(it.value) })

    /**
     * The name is normalized first, so "cseq" finds CSeq; a missing header gives null.
     */
    fun get(name: String) = multimap.get(normalize(name)).firstOrNull()

    class Multimap(val map: Map<String, List<String>>) {
        fun get(name: String) = map[name] ?: emptyList()
    }

    companion object {
        private val NAMES = listOf("Accept", "Authorization", "CSeq", "Location", "Public", "Range", "RTP-Info", "Session",
            "Transport", "User-Agent", "WWW-Authenticate")

        fun normalize(name: String) = NAMES.firstOrNull { it.equals(name, true) } ?: name
    }
}

object SdpParser {
    // Gives the session-level attributes, then one map per media section (its media line under "m").
    fun parse(text: String): FrozenList<Map<String, String>> {
        val sections = mutableListOf(LinkedHashMap<String, String>())
        for (line in text.lines().filter { it.isNotEmpty() }) {
            // Each non-empty line needs a type letter and '='; "v" alone or "x:y" throws.
            if (line.length < 2 || line[1] != '=') throw ParseFailure.malformed("Malformed SDP line: $line", null)
            val value = line.substring(2)
            // Only m and a lines are kept; "a=recvonly" stores an empty value, and a repeated
            // attribute in one section keeps the last.
            when (line[0]) {
                'm' -> sections.add(linkedMapOf("m" to value))
                'a' -> sections.last()[value.substringBefore(':')] = value.substringAfter(':', "")
            }
        }
        return FrozenList.copyOf(sections)
    }
}

class SessionTiming(val startTimeUs: Long) {
    companion object {
        @JvmField val DEFAULT = SessionTiming(0)

        fun parse(range: String): SessionTiming {
            val start = Regex("npt=([.\\d]+|now)\\s?-\\s?([.\\d]+)?").matchEntire(range)?.groupValues?.get(1)
            val seconds = if (start == "now") 0.0 else start?.toDoubleOrNull() ?: throw ParseFailure.malformed("Invalid range: $range", null)
            return SessionTiming((seconds * 1_000_000).toLong())
        }
    }
}

class TrackTimings(val rtpTimestamp: Long, val sequenceNumber: Int, val uri: Uri) {
    companion object {
        fun parse(sessionUri: Uri, rtpInfo: String): FrozenList<TrackTimings> {
            fun malformed(): Nothing = throw ParseFailure.malformed("Invalid RTP-Info: $rtpInfo", null)
            val timings = FrozenListBuilder<TrackTimings>(4)
            for (track in rtpInfo.split(",")) {
                var timestamp = Util.TIME_UNSET
                var sequence = -1
                var uri: Uri? = null
                for (attribute in track.split(";")) {
                    // Only url, seq and rtptime are accepted; any other key or a part without '='
                    // rejects the whole header.
                    val parts = attribute.trim().split("=", limit = 2).takeIf { it.size == 2 } ?: malformed()
                    when (parts[0]) {
                        "url" -> uri = RtspMessages.resolve(sessionUri, parts[1])
                        "seq" -> sequence = parts[1].toIntOrNull() ?: malformed()
                        "rtptime" -> timestamp = parts[1].toLongOrNull() ?: malformed()
                        else -> malformed()
                    }
                }
                // Each entry needs a url and seq or rtptime; a missing one stays -1 or TIME_UNSET.
                if (uri == null || (sequence == -1 && timestamp == Util.TIME_UNSET)) malformed()
                timings.add(TrackTimings(timestamp, sequence, uri))
            }
            return timings.build()
        }
    }
}
