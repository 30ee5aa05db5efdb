/*
 * Callbacks that produce a value on demand, or that receive such a provider.
 */
package inject

fun interface ValueProvider {
    fun get(): Any?
}

fun interface DeferredHandler {
    fun handle(provider: ValueProvider)
}
