/*
 * Forwards a library map, history list and id-to-string map, bundled as a triple, to the view
 * model's repairMetadata along with the fixed owner and generation.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf

/** Класс-обёртка для исправления метаданных. */
internal class MineViewModelRepairAction(
    private val model: MineViewModel,
    private val owner: String,
    private val generation: Long,
) {
    suspend operator fun invoke(
        triple: Triple<Map<LibraryShelf, List<LibraryItem>>, List<HistoryEntry>, Map<Long, String>>?,
    ) {
        // A null triple does nothing, so callers can pass null to skip a repair.
        if (triple != null) model.repairMetadata(
            owner,
            generation,
            triple.first,
            triple.second,
            triple.third,
        )
    }
}
