/*
 * Pairs a statistic kind name with its integer count.
 */
package ru.dorvolia.android.data.usage

internal data class StatisticKindCount(val kind: String, val count: Int)
