/*
 * A single-method interface, so a lambda can take each SourceEvent.
 */
package source

import media.SourceEvent

fun interface SourceHost {
    fun handle(event: SourceEvent)
}
