/*
 * Adapts a collector of library/history pairs to accept MineState values, emitting each state's
 * libraryItems and history together as one pair.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf

class MineStatePairCollector<T>(
    private val collector: FlowCollector<Pair<Map<LibraryShelf, List<LibraryItem>>, List<HistoryEntry>>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Any value that is not a MineState throws ClassCastException here.
        val state = value as MineState
        collector.emit(state.libraryItems to state.history)
    }
}
