/*
 * Holds fund figures, each nullable; the last two default to null.
 */
package ru.dorvolia.android.data.fund

data class FundStats(
    val participants: Int?,
    val payments: Int?,
    val last7dCount: Int?,
    val last7dSum: Double?,
    val maxDonation: Double? = null,
    val averageDonation: Double? = null
)
