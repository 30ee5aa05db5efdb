/*
 * CompletableFuture with set and setException for completing normally or with an error.
 */
package futures

import java.util.concurrent.CompletableFuture

open class FutureBase : CompletableFuture<Any?>() {
    fun set(value: Any?) = complete(value)

    fun setException(e: Throwable) = completeExceptionally(e)
}
