/*
 * Holds one labelled statistic value keyed by a string id, with an optional detail.
 */
package ru.dorvolia.android.data.fund

data class FundStatistic(
    val id: String,
    val label: String,
    val value: String,
    val detail: String? = null
)
