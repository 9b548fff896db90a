/*
 * Holds usage totals for one owner; counters default to zero and helpedRecipients to null.
 */
package ru.dorvolia.android.data.usage

data class StatisticTotals(
    val owner: String,
    val foregroundMillis: Long = 0,
    val launches: Long = 0,
    val helpedRecipients: Int? = null,
    val seeded: Boolean = false,
)
