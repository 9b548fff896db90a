/*
 * Holds one page of home items together with its paging and loading state.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.network.ApiResult

/**
 * By default a page is not loading and carries no error or failure.
 */
data class HomePublicationPage(
    val items: List<HomeItem>,
    val hasMore: Boolean,
    val nextOffset: Int,
    val loading: Boolean = false,
    val error: String? = null,
    val failure: ApiResult.Failure? = null,
)
