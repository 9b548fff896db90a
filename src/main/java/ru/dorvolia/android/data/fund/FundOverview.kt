/*
 * Holds one parsed fund overview: statistic sections, unavailable section names, an optional
 * chart, bank detail rows and directory links.
 */
package ru.dorvolia.android.data.fund

data class FundOverview(
    val updatedAt: String,
    val totals: List<FundStatistic>,
    val today: List<FundStatistic>,
    val sixMonths: List<FundStatistic>,
    val unavailable: Set<String>,
    val chart: FundDonationChart?,
    val bankRussia: List<Pair<String, String>>,
    val bankAbroad: List<Pair<String, String>>,
    val links: List<FundDirectoryLink>,
)
