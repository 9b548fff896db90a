/*
 * Holds one snapshot of a campaign screen: loaded detail, loading flag and any failure.
 */
package ru.dorvolia.android.ui.fund

import ru.dorvolia.android.data.fund.FundCampaignDetail
import ru.dorvolia.android.data.network.ApiResult

data class FundCampaignState(
    val detail: FundCampaignDetail? = null,
    val loading: Boolean = true,
    val failure: ApiResult.Failure? = null
)
