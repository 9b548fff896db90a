package ru.dorvolia.android.data.usage

/**
 * Storage for statistics: records seen events, reads per-owner totals and kind counts, writes
 * totals.
 */
internal interface LocalStatisticsDao {
    fun seen(value: StatisticSeen): Long

    fun totals(owner: String): StatisticTotals?

    fun counts(owner: String): List<StatisticKindCount>

    fun totals(value: StatisticTotals)
}
