/*
 * collected is never null; need, remaining and progressPercent may each be null.
 */
package ru.dorvolia.android.data.home

data class HomeFinancial(
    val need: Double?,
    val collected: Double,
    val remaining: Double?,
    val progressPercent: Double?,
)
