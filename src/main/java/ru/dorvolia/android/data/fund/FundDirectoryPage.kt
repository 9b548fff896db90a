/*
 * One directory page of campaigns, payments and years, all defaulting empty, with optional
 * nextOffset.
 */
package ru.dorvolia.android.data.fund

data class FundDirectoryPage(
    val campaigns: List<FundCampaign> = emptyList(),
    val payments: List<FundPayment> = emptyList(),
    val nextOffset: Int? = null,
    val years: List<Int> = emptyList(),
)
