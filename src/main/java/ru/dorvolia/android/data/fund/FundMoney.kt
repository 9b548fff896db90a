/*
 * Campaign money figures; each is null when absent or not a finite number.
 */
package ru.dorvolia.android.data.fund

data class FundMoney(
    val need: Double?,
    val collected: Double?,
    val submitted: Double?,
    val remaining: Double?,
    val progressPercent: Double?,
)
