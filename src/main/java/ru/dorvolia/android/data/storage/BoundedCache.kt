/*
 * Caps a map at limit entries: the access-ordered LinkedHashMap evicts its least recently used
 * entry after an insert overflows, passing it to evicted.
 */
package ru.dorvolia.android.data.storage

internal class BoundedCache<K : Any, V : Any>(
    private val limit: Int,
    private val evicted: (K, V) -> Unit = { _, _ -> },
) : LinkedHashMap<K, V>(16, 0.75f, true) {

    init {
        require(limit > 0)
    }

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
        if (size <= limit) return false
        eldest?.let { evicted(it.key, it.value) }
        return true
    }
}
