/*
 * Fetches work descriptions on demand and keeps at most 32 of them in a map keyed by work id.
 * request screens each id, then queues it for two workers that call the API. loading mirrors the
 * pending ids, and each id leaves it after success, failure or discard by the queue. A failed id
 * waits 60 seconds before it can be fetched again.
 */
package ru.dorvolia.android.data.media

import android.os.SystemClock

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.storage.LatestWriteQueue
import ru.dorvolia.android.data.work.WorkApi

class MediaDescriptionCache(private val api: WorkApi = WorkApi()) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutable = MutableStateFlow<Map<Long, String>>(emptyMap())
    val descriptions = mutable.asStateFlow()
    private val inFlight = LinkedHashSet<Long>()
    private val mutableLoading = MutableStateFlow<Set<Long>>(emptySet())
    val loading = mutableLoading.asStateFlow()
    // Time of the last failed lookup per work id; a failed id is retried only after 60 seconds.
    private val failed = LinkedHashMap<Long, Long>()

    // Lookups go through a queue capped at 32 entries and served by two workers.
    private val requests = LatestWriteQueue<Long, Long>(
        scope = scope,
        capacity = 32,
        workers = 2,
        discarded = { id -> inFlight.remove(id); mutableLoading.value = inFlight.toSet() },
    ) { id ->
        try {
            val result = api.get(id)
            if (result is ApiResult.Success) {
                val updated = LinkedHashMap(mutable.value)
                // An empty result still counts as cached, so request never fetches that id again.
                updated[id] = result.value.description.orEmpty().trim().take(2400)
                // The copy keeps insertion order, so adding a 33rd entry evicts the oldest one.
                if (updated.size > 32) updated.remove(updated.keys.first())
                mutable.value = updated
                failed.remove(id)
            } else {
                rememberFailure(id)
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown rather than recorded as a failure.
            throw cancelled
        } catch (_: Exception) {
            rememberFailure(id)
        } finally {
            // This runs on every outcome, so the id is no longer treated as pending.
            inFlight.remove(id)
            mutableLoading.value = inFlight.toSet()
        }
    }

    fun request(workId: Long) {
        if (workId <= 0 || mutable.value.containsKey(workId)) return
        val now = SystemClock.elapsedRealtime()
        // With no recorded failure the default is -60000, so the gap is at least 60000 and the
        // check passes; a failure at 10000 blocks the id until 70000. A false add means the id is
        // already pending.
        if (now - (failed[workId] ?: -60_000L) < 60_000 || !inFlight.add(workId)) return
        requests.submit(workId, workId)
        mutableLoading.value = inFlight.toSet()
    }

    private fun rememberFailure(id: Long) {
        failed[id] = SystemClock.elapsedRealtime()
        // Failure times are also capped at 32 entries, so an evicted id can be retried before its
        // 60 seconds pass.
        if (failed.size > 32) failed.remove(failed.keys.first())
    }
}
