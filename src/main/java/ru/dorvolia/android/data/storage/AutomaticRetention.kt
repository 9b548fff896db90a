/*
 * Caps automatically collected items at AUTOMATIC_ITEM_LIMIT: maps keep their newest entries plus
 * any preserved keys, which can exceed the cap, and card lists lose their oldest items.
 */
package ru.dorvolia.android.data.storage

const val AUTOMATIC_ITEM_LIMIT = 400

fun <K, V> latestAutomaticEntries(
    values: Map<K, V>,
    preserved: Set<K>,
    time: (V) -> Long,
): Map<K, V> =
    values.entries
        .sortedByDescending { time(it.value) }
        .take(AUTOMATIC_ITEM_LIMIT)
        .associate { it.key to it.value } + values.filterKeys { it in preserved }

fun <T, K> appendCardWindow(
    previous: List<T>,
    incoming: List<T>,
    key: (T) -> K,
): List<T> = (previous + incoming)
    .distinctBy(key)
    .let { combined ->
        val overflow = (combined.size - AUTOMATIC_ITEM_LIMIT).coerceAtLeast(0)
        // Drop the oldest items in whole blocks of 12.
        combined.drop(((overflow + 11) / 12) * 12)
    }
