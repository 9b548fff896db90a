/*
 * Opens a tapped history card through mineScreenOpenHistoryCard, passing along the saved book
 * list, the work and route callbacks, the context and the unchanged entry.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.reading.ReaderSavedBook

internal class HistoryCardOpenHandler(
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
