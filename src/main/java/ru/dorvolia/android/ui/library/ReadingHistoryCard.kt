/*
 * Bundles a key, a HomeItem and a HistoryEntry list into one data-class value.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.home.HomeItem

data class ReadingHistoryCard(val key: String, val item: HomeItem, val entries: List<HistoryEntry>)
