/*
 * One page of campaigns plus paging position and the sort and kind options offered.
 */
package ru.dorvolia.android.data.fund

data class FundCatalogPage(
    val items: List<FundCampaign>,
    val nextOffset: Int?,
    val total: Int?,
    val availableSorts: List<String>,
    val availableKinds: List<String>
)
