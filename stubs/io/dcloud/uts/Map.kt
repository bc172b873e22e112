/*
 * Stand-in for the host framework's Map (the framework is not served): a JS Map in insertion order.
 */
package io.dcloud.uts

open class Map<K, out V> {
    private val entries = LinkedHashMap<K, @UnsafeVariance V>()

    fun set(key: K, value: @UnsafeVariance V): Map<K, V> {
        entries[key] = value
        return this
    }

    fun put(key: K, value: @UnsafeVariance V) {
        entries[key] = value
    }

    operator fun get(key: K): V? = entries[key]

    fun forEach(callback: (V, K, Map<K, V>) -> Unit) {
        for ((key, value) in entries.entries.toList()) callback(value, key, this)
    }
}
