/*
 * Exposes a MineState flow as a flow of library/history pairs without buffering: each collect
 * starts a fresh collection of the wrapped flow through MineStatePairCollector.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf

class MineStatePairFlow(
    private val flow: Flow<MineState>,
) : Flow<Pair<Map<LibraryShelf, List<LibraryItem>>, List<HistoryEntry>>> {
    override suspend fun collect(
        collector: FlowCollector<Pair<Map<LibraryShelf, List<LibraryItem>>, List<HistoryEntry>>>,
    ) {
        flow.collect(MineStatePairCollector(collector))
    }
}
