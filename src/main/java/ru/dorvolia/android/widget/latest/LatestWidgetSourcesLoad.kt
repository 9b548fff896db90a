/*
 * Refreshes every section concurrently in the caller's scope and reports whether any of them
 * failed.
 */
package ru.dorvolia.android.widget.latest

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.home.HomePublicationSection

// Загружает все источники параллельно; true, если хотя бы один не обновился.
internal suspend fun CoroutineScope.loadSources(
    sources: List<HomePublicationSection>,
    store: LatestWidgetStore,
    worker: LatestWidgetWorker,
): Boolean {
    val jobs = sources.map { section ->
        async {
            loadSourceSnapshot(store, section, worker)
        }
    }
    // awaitAll waits for every section; any one failure makes the result true, and an empty list
    // gives false.
    return jobs.awaitAll().any { it }
}
