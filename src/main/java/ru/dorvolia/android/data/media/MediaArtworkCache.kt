/*
 * Fetches artwork URLs for work ids in the background and publishes them as an id-to-URL map.
 * request drops ids that are invalid, already cached, in flight or tried in the last minute, and
 * sends the rest to a two-worker queue that calls load. The map and the attempt log each evict
 * their oldest entry once they pass 96.
 */
package ru.dorvolia.android.data.media

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.storage.LatestWriteQueue
import ru.dorvolia.android.data.work.WorkApi
import kotlin.coroutines.cancellation.CancellationException

class MediaArtworkCache(private val load: suspend (Long) -> ApiResult<String?> = WorkApi()::artwork) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow<Map<Long, String>>(emptyMap())
    val images: StateFlow<Map<Long, String>> = mutable.asStateFlow()
    private val inFlight = mutableSetOf<Long>()
    /**
     * Maps each id to its last attempt time, in insertion order, so the first key is the oldest
     * one to evict.
     */
    private val attempted = LinkedHashMap<Long, Long>()

    // Load failures are swallowed; every attempt is recorded so that retries are throttled.
    private val requests = LatestWriteQueue<Long, Long>(scope, capacity = 96, workers = 2, discarded = { inFlight.remove(it) }) { id -> try { val r = load(id); if (r is ApiResult.Success) r.value?.takeIf(String::isNotBlank)?.let { value -> val next = LinkedHashMap(mutable.value); next[id]=value; if(next.size>96)next.remove(next.keys.first()); mutable.value=next } } catch (e: CancellationException) { throw e } catch (_: Exception) { } finally { inFlight.remove(id); attempted[id]=SystemClock.elapsedRealtime(); if(attempted.size>96)attempted.remove(attempted.keys.first()) } }

    fun request(workId: Long) {
        val now = SystemClock.elapsedRealtime()
        // An untried id defaults to -60000, so the 60-second gap always passes for it. An id tried
        // 10 s ago waits 50 s more.
        if (workId > 0 && workId !in mutable.value && workId !in inFlight && now - (attempted[workId] ?: -60_000L) >= 60_000) {
            // The id is marked before it is queued so that repeat calls skip it. The queue's
            // discarded callback or the load's finally block clears it.
            inFlight += workId
            requests.submit(workId, workId)
        }
    }
}
