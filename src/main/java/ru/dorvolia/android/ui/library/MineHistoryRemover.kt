/*
 * Function object that asks the view model to remove a given history entry for its fixed owner
 * string.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry

internal class MineHistoryRemover(
    private val model: MineViewModel,
    private val owner: String,
) : (HistoryEntry) -> Unit {
    override fun invoke(entry: HistoryEntry) {
        model.removeHistory(owner, entry)
    }
}
