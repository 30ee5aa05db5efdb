/*
 * IOException for malformed input, made by malformed with a message and cause.
 */
package errors

import java.io.IOException

class ParseFailure(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        fun malformed(message: String?, cause: Throwable?) = ParseFailure(message, cause)
    }
}
