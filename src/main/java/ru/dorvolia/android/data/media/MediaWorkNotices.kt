/*
 * Fetches one work's notice through the injected loader and caches each answer with its fetch
 * time; a mutex runs lookups and loads one at a time.
 */
package ru.dorvolia.android.data.media

import android.os.SystemClock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dorvolia.android.data.network.ApiResult

/** Loads per-work availability notices and keeps them in a small, short-lived cache. */
internal class MediaWorkNotices(
    private val load: suspend (List<Long>) -> ApiResult<MediaWorkAvailability> =
        MediaCatalogApi()::workAvailability,
) {
    private data class Entry(val notice: String?, val time: Long)

    private val cache = LinkedHashMap<Long, Entry>()
    private val lock = Mutex()

    suspend fun get(workId: Long, known: String? = null): String? {
        /**
         * Non-positive ids return null without loading.
         */
        if (workId <= 0) return null
        return lock.withLock {
            val now = SystemClock.elapsedRealtime()
            // Cached notices stay valid for ten minutes.
            cache[workId]?.takeIf { now - it.time < 600_000L }?.let { return@withLock it.notice }
            when (val result = load(listOf(workId))) {
                is ApiResult.Failure -> known ?: cache[workId]?.notice
                is ApiResult.Success -> if (workId in result.value.notices) {
                    val value = result.value.notices[workId]
                    // Removing before reinserting moves the id to the newest position, so eviction
                    // drops the oldest fetch.
                    cache.remove(workId)
                    cache[workId] = Entry(value, now)
                    if (cache.size > 96) cache.remove(cache.keys.first())
                    value
                } else {
                    // A missing id stays uncached; a present null notice is cached.
                    known
                }
            }
        }
    }
}
