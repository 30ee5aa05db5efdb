/*
 * Stream target that takes values, or an error with a code, a message and details.
 */
package events

interface StreamSink {
    fun send(value: Any?)
    fun error(code: String, message: String?, details: Any?)
}
