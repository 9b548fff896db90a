/*
 * Immutable snapshot of a fund overview load: optional data, a loading flag, and optional error
 * text plus failure, all empty by default.
 */
package ru.dorvolia.android.ui.fund

import ru.dorvolia.android.data.fund.FundOverview
import ru.dorvolia.android.data.network.ApiResult

data class FundOverviewState(
    val data: FundOverview? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val failure: ApiResult.Failure? = null,
)
