/*
 * Runs one loadPage call per section concurrently in the caller's scope and gathers each section's
 * result.
 */
package ru.dorvolia.android.widget.latest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import ru.dorvolia.android.data.home.HomeFeedPage
import ru.dorvolia.android.data.home.HomePublicationSection
import ru.dorvolia.android.data.network.ApiResult

/**
 * Results keep the map's iteration order because awaitAll returns values in the order of its
 * deferreds, and an empty map yields an empty list.
 */
internal suspend fun CoroutineScope.loadMorePages(
    offsets: Map<HomePublicationSection, Int>,
): List<Pair<HomePublicationSection, ApiResult<HomeFeedPage>>> =
    offsets.map { (section, offset) ->
        async { loadPage(section, offset) }
    }.awaitAll()
