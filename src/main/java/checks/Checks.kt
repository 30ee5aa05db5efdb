/*
 * Argument and state checks that throw IllegalArgumentException or IllegalStateException when
 * false.
 */
package checks

object Checks {
    fun checkArgument(condition: Boolean) = require(condition)

    fun checkState(condition: Boolean) = check(condition)
}
