/*
 * A single-method interface, so a lambda can accept values of type T.
 */
package util

fun interface Sink<T> {
    fun accept(value: T)
}
