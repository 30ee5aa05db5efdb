/*
 * Cuts strings to at most max characters, and holds a crash event's session, time and attributes.
 */
package crashmeta

object Strings {
    fun truncate(max: Int, s: String) = s.take(max)
}

data class EventMetadata(val sessionId: String, val timestampSeconds: Long, val attributes: Map<String, String>)
