/*
 * Builds the list key "kind:id", so the same id under different kinds stays distinct.
 */
package ru.dorvolia.android.ui.library

internal object HistoryEntryKeyMapper : (ru.dorvolia.android.data.history.HistoryEntry) -> Any {
    override fun invoke(entry: ru.dorvolia.android.data.history.HistoryEntry) =
        "${entry.kind}:${entry.id}"
}
