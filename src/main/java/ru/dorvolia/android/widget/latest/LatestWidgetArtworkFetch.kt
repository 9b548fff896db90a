package ru.dorvolia.android.widget.latest

import android.content.Context

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Semaphore

// Загружает не более 30 уникальных картинок, по 4 одновременно; true, если загрузилась хотя бы одна.
internal suspend fun CoroutineScope.fetchArtwork(
    context: Context,
    urls: List<String>,
): Boolean {
    // One semaphore is shared by all jobs, so at most 4 fetches run at once.
    val slots = Semaphore(4)
    val artwork = LatestWidgetArtwork(context)
    // Duplicates are dropped before the limit, so 40 URLs with 15 repeats fetch 25.
    val jobs = urls.distinct().take(30).map { url ->
        async {
            fetchArtworkItem(slots, artwork, url)
        }
    }
    return jobs.awaitAll().any { it }
}
