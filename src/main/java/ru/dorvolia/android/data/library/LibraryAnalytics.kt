/*
 * Turns a library add or remove into one LIBRARY_CHANGE telemetry event. The shelf decides both
 * the content type and whether the action is LATER or FAVORITE, and the item id is reduced to a
 * numeric content id.
 */
package ru.dorvolia.android.data.library

import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry

internal class LibraryAnalytics {
    fun changed(
        shelf: LibraryShelf,
        id: String,
        workId: Long? = null,
        added: Boolean,
        count: Int? = null,
    ) {
        // Shelves not named here, including LATER_WORKS, fall through to WORK.
        val target = when (shelf) {
            LibraryShelf.FAVORITE_AUTHORS -> AnalyticsContent.AUTHOR
            LibraryShelf.FAVORITE_CAMPAIGNS,
            LibraryShelf.LATER_CAMPAIGNS,
            -> AnalyticsContent.CAMPAIGN
            LibraryShelf.FAVORITE_ARTICLES,
            LibraryShelf.LATER_ARTICLES,
            -> AnalyticsContent.ARTICLE
            LibraryShelf.FAVORITE_FILES,
            LibraryShelf.LATER_FILES,
            -> AnalyticsContent.OTHER
            else -> AnalyticsContent.WORK
        }
        val later = shelf in setOf(
            LibraryShelf.LATER_WORKS,
            LibraryShelf.LATER_FILES,
            LibraryShelf.LATER_CAMPAIGNS,
            LibraryShelf.LATER_ARTICLES,
        )
        AppTelemetry.track(
            AnalyticsEvent.LIBRARY_CHANGE,
            AnalyticsProperties(
                content = target,
                action = if (later) AnalyticsAction.LATER else AnalyticsAction.FAVORITE,
                contentId = id.substringAfterLast(':').toLongOrNull(),
                workId = workId,
                count = count,
                enabled = added,
            ),
        )
    }
}
