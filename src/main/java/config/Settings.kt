/*
 * Global mutable debug flag, off by default.
 */
package config

object Settings {
    var debug = false
}
