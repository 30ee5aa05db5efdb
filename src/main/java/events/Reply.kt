/*
 * Single-method callback that receives one successful result, possibly null.
 */
package events

fun interface Reply {
    fun success(value: Any?)
}
