/*
 * Calls removeHistory on the model with the fixed owner and each entry it is handed.
 */
package ru.dorvolia.android.ui.library

internal class HistoryItemRemovalHandler(
    private val model: MineViewModel,
    private val owner: String,
) : (ru.dorvolia.android.data.history.HistoryEntry) -> Unit {
    override fun invoke(entry: ru.dorvolia.android.data.history.HistoryEntry) {
        model.removeHistory(owner, entry)
    }
}
