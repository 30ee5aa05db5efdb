/*
 * Seeds CSeq, User-Agent and, when given, Session in the three-argument constructor; add trims
 * name and value and appends to that name's list, so a repeated header keeps every value.
 */
package support

import rtsp.RtspHeaders

// Collects RTSP headers, keyed by normalized name in the order added.
class Composite(val kind: Int) {
    val values = LinkedHashMap<String, MutableList<String>>()

    constructor(cSeq: Int, userAgent: String, sessionId: String?) : this(19) {
        add("CSeq", cSeq.toString())
        add("User-Agent", userAgent)
        if (sessionId != null) add("Session", sessionId)
    }

    fun add(name: String, value: String) = apply { values.getOrPut(RtspHeaders.normalize(name.trim())) { ArrayList() }.add(value.trim()) }

    fun addAll(lines: List<String>) = apply {
        for (line in lines) {
            // A line without a colon makes the destructuring throw.
            val (name, value) = line.split(":", limit = 2)
            add(name, value)
        }
    }
}
