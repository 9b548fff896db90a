/*
 * Holds one snapshot of the campaign catalog: loaded items, chosen sort and kind, the next paging
 * offset, a loading flag, and an error as text or as a failure result.
 */
package ru.dorvolia.android.ui.fund

import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundKind
import ru.dorvolia.android.data.fund.FundSort
import ru.dorvolia.android.data.network.ApiResult

data class FundCatalogState(
    val items: List<FundCampaign> = emptyList(),
    val sort: FundSort = FundSort.DEFAULT,
    val kind: FundKind = FundKind.ALL,
    val nextOffset: Int? = 0,
    val loading: Boolean = false,
    val error: String? = null,
    val failure: ApiResult.Failure? = null
)
