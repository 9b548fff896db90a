/*
 * Refreshes one section's cached snapshot only when needed: a fresh cache is kept, otherwise the
 * first page is fetched and either saved or the section is marked failed.
 */
package ru.dorvolia.android.widget.latest

import ru.dorvolia.android.data.home.HomeApi
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.network.ApiResult

// Обновляет один источник, не трогая кэш остальных источников.
// Возвращает true, если обновление источника не удалось.
internal suspend fun loadSourceSnapshot(
    store: LatestWidgetStore,
    section: HomePublicationSection,
    worker: LatestWidgetWorker,
): Boolean {
    val current = store.read(section)
    val age = System.currentTimeMillis() - (current?.savedAt ?: 0L)
    // Fresh means saved under an hour ago and not failed; a savedAt in the future gives a negative
    // age and counts as stale.
    val usable = current != null && !current.failed && age in 0 until 3_600_000L
    // The worker's "force" input refetches even a fresh cache.
    if (usable && !worker.inputData.getBoolean("force", false)) return false

    return when (val result = HomeApi().publications(section, 0)) {
        is ApiResult.Success -> {
            val page = latestPublicationPage(section, result.value, 0)
            // A page that cannot be built is treated like a network failure.
            if (page == null) {
                store.markFailed(section)
                true
            } else {
                store.save(page)
                false
            }
        }
        is ApiResult.Failure -> {
            store.markFailed(section)
            true
        }
    }
}
