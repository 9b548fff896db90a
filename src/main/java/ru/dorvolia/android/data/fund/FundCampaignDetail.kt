/*
 * Immutable bundle of one campaign with its gallery, texts, documents, stats, related news and
 * reports, and payments; the last four fields default so callers can omit them.
 */
package ru.dorvolia.android.data.fund

data class FundCampaignDetail(
    val campaign: FundCampaign,
    val gallery: List<String>,
    val story: String?,
    val supportUsage: String?,
    val thanks: String?,
    val documents: List<FundDocument>,
    val stats: FundStats,
    val news: List<FundRelated>,
    val reports: List<FundRelated>,
    val shareText: String?,
    val payments: List<FundPayment> = emptyList(),
    val summary: String? = null,
    val beginDate: String? = null,
    val countryTreatment: String? = null
)
