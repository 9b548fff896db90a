/*
 * Serializes suspending actions per key, creating a mutex on first use and removing it once no
 * caller holds or awaits it.
 */
package ru.dorvolia.android.data.storage

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class KeyedMutex<K : Any> {

    private val entries = LinkedHashMap<K, Entry>()

    internal val size: Int
        get() = synchronized(entries) { entries.size }

    suspend fun <T> withLock(key: K, action: suspend () -> T): T {
        val entry = synchronized(entries) {
            // users counts waiters as well as the holder, so concurrent callers for one key always
            // share one mutex.
            entries.getOrPut(key, ::Entry).also { it.users++ }
        }
        return try {
            entry.mutex.withLock { action() }
        } finally {
            synchronized(entries) {
                if (--entry.users == 0) entries.remove(key)
            }
        }
    }

    private class Entry {
        val mutex = Mutex()
        var users = 0
    }
}
