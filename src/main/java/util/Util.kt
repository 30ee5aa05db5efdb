/*
 * usToMs divides by 1000, truncating toward zero, but returns TIME_UNSET unchanged.
 */
package util

object Util {
    const val TIME_UNSET = -9223372036854775807L

    fun usToMs(timeUs: Long) = if (timeUs == TIME_UNSET) timeUs else timeUs / 1000
}
