/*
 * Joins each item's string form with the separator; kind plays no part in joining.
 */
package crash

class TextJoiner(val separator: String, val kind: Int) {
    fun join(parts: Iterable<*>) = parts.joinToString(separator)
}
