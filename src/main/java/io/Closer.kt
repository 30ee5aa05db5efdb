/*
 * Closes a Closeable and does nothing when given null.
 */
package io

import java.io.Closeable

object Closer {
    fun close(closeable: Closeable?) = closeable?.close()
}
