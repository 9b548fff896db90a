/*
 * Immutable screen state for a work page; the defaults describe an initial load with no page,
 * error or recommendations.
 */
package ru.dorvolia.android.ui.work

import ru.dorvolia.android.data.media.MediaCatalogCard
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkPage

data class WorkUiState(
    val loading: Boolean = true,
    val page: WorkPage? = null,
    val error: String? = null,
    val failure: ApiResult.Failure? = null,
    val recommendations: List<MediaCatalogCard> = emptyList(),
)
