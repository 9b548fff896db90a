/*
 * Fetches the first page of person fund campaigns, starting at offset zero with the default sort.
 */
package ru.dorvolia.android.ui.media

import ru.dorvolia.android.data.fund.FundCatalogPage
import ru.dorvolia.android.data.fund.FundKind
import ru.dorvolia.android.data.fund.FundSort
import ru.dorvolia.android.data.network.ApiResult

internal suspend fun MediaCatalogViewModel.fetchPersonCampaigns(): ApiResult<FundCatalogPage> = fundApi.campaigns(0, FundSort.DEFAULT, FundKind.PERSON)
