/*
 * Bundles a library/history pair with an id-to-string map into a triple, or yields null when
 * inactive; the nullable triple matches what MineViewModelRepairAction accepts and skips.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf

/** Класс-обёртка для получения значения. */
internal class MineViewModelTripleCombiner {
    operator fun invoke(
        pair: Pair<Map<LibraryShelf, List<LibraryItem>>, List<HistoryEntry>>,
        map: Map<Long, String>,
        active: Boolean,
    ): Triple<Map<LibraryShelf, List<LibraryItem>>, List<HistoryEntry>, Map<Long, String>>? {
        return if (active) Triple(pair.first, pair.second, map) else null
    }
}
