/*
 * Mutable box for one value of any type, null by default.
 */
package common

class Holder(var value: Any? = null)
