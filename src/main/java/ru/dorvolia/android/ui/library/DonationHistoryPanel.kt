/*
 * Immutable state of one paged list: the items so far, the next offset, flags for more, loaded and
 * loading, and the last failure with its offset.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.network.ApiResult

data class DonationHistoryPanel<T>(
    val items: List<T> = emptyList(),
    val nextOffset: Int = 0,
    val hasMore: Boolean = false,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val failure: ApiResult.Failure? = null,
    val failedOffset: Int = 0,
)
