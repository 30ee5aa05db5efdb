/*
 * Mutable reference to one value of any type, starting null unless given.
 */
package common

class Ref(var value: Any? = null)
