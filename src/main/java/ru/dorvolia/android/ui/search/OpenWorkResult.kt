package ru.dorvolia.android.ui.search

import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.data.search.SearchSuggestion

/** Reports the hit as a work result and opens its work, if it has one. */
internal class OpenWorkResult(
    private val hit: SearchSuggestion,
    private val onOpenResult: () -> Unit,
    private val onWork: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        searchResultsReportResult(hit, AnalyticsContent.WORK)
        onOpenResult()
        // Reporting and onOpenResult still run when workId is null; only onWork is skipped then.
        hit.workId?.let(onWork)
    }
}
