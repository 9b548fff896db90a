/*
 * Removes one history entry for the fixed owner by delegating to the view model's removeHistory.
 */
package ru.dorvolia.android.ui.library

internal class HistoryEntryRemovalHandler(
    private val model: MineViewModel,
    private val owner: String,
) : (ru.dorvolia.android.data.history.HistoryEntry) -> Unit {
    override fun invoke(entry: ru.dorvolia.android.data.history.HistoryEntry) {
        model.removeHistory(owner, entry)
    }
}
