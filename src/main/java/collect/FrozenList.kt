/*
 * Read-only list and map views: copyOf snapshots a collection unless it is already frozen, the
 * builder collects items then snapshots them, and create builds a map from a flat key/value array.
 */
package collect

import java.util.Collections

open class FrozenList<out E>(private val items: List<E>) : AbstractList<E>() {
    override val size get() = items.size
    override fun get(index: Int) = items[index]

    companion object {
        /**
         * An existing FrozenList is reused as is; any other collection is copied, so later changes
         * to it aren't seen.
         */
        fun <E> copyOf(items: Collection<E>): FrozenList<E> = items as? FrozenList<E> ?: FrozenList(items.toList())
    }
}

class ArrayFrozenList<out E>(items: List<E>) : FrozenList<E>(items) {
    companion object {
        @JvmField val EMPTY = ArrayFrozenList<Nothing>(emptyList())
    }
}

class FrozenListBuilder<E>(capacity: Int) {
    private val items = ArrayList<E>(capacity)

    fun add(item: E): FrozenListBuilder<E> = apply { items.add(item) }

    fun build(): FrozenList<E> = FrozenList.copyOf(items)
}

class ArrayFrozenMap<K, V> private constructor(private val map: Map<K, V>) : AbstractMap<K, V>() {
    override val entries get() = map.entries

    /**
     * keysAndValues alternates key and value, and size counts pairs, so a size of 2 reads slots 0
     * through 3.
     */
    companion object {
        // The builder is not needed: a repeated key keeps its last value.
        @Suppress("UNCHECKED_CAST")
        fun <K, V> create(size: Int, keysAndValues: Array<Any>, builder: Any?): ArrayFrozenMap<K, V> =
            ArrayFrozenMap(Collections.unmodifiableMap((0 until size).associate { keysAndValues[2 * it] as K to keysAndValues[2 * it + 1] as V }))
    }
}
