/*
 * Holds one immutable snapshot of the screen's data (shelf items, history, downloads, saved books
 * and rail order) together with per-section loading flags and an optional message.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.offline.OfflineWork
import ru.dorvolia.android.data.reading.ReaderSavedBook

/**
 * Defaults describe a state before anything has loaded: generation is -1, all three loading flags
 * are true, orderLoaded and loadedOnce are false, and order lists every MineRail entry in
 * declaration order.
 */
data class MineState(
    val owner: String = "guest",
    val generation: Long = -1,
    val libraryItems: Map<LibraryShelf, List<LibraryItem>> = emptyMap(),
    val history: List<HistoryEntry> = emptyList(),
    val downloaded: List<OfflineWork> = emptyList(),
    val savedBooks: List<ReaderSavedBook> = emptyList(),
    val order: List<MineRail> = MineRail.entries.toList(),
    val loading: Boolean = true,
    val historyLoading: Boolean = true,
    val downloadsLoading: Boolean = true,
    val orderLoaded: Boolean = false,
    val loadedOnce: Boolean = false,
    val message: String? = null,
    val unavailableWorks: Set<Long> = emptySet(),
    val foreignAgentNotices: Map<Long, String?> = emptyMap(),
)
