/*
 * Opens a history card by passing the entry, the saved books, the work and route callbacks and the
 * context to mineScreenOpenHistoryCard. It behaves the same as HistoryCardOpenHandler.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.reading.ReaderSavedBook

private class HistoryCardOpenAlternateHandler(
    private val savedBooks: List<ReaderSavedBook>,
    private val onWork: (Long) -> Unit,
    private val onHistoryRoute: (String) -> Unit,
    private val context: android.content.Context,
) : (ru.dorvolia.android.data.history.HistoryEntry) -> Unit {
    override fun invoke(p0: ru.dorvolia.android.data.history.HistoryEntry) {
        mineScreenOpenHistoryCard(
            savedBooks,
            onWork,
            onHistoryRoute,
            context,
            p0,
        )
    }
}
