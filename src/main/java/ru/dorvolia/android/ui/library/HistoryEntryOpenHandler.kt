/*
 * Opens a history entry by passing it to mineScreenOpenHistory, together with the work, file
 * playback, book reading and route callbacks and the context.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry

internal class HistoryEntryOpenHandler(
    private val onWork: (Long) -> Unit,
    private val onPlayFile: (Long, Long, String) -> Unit,
    private val onReadBook: (Long) -> Unit,
    private val onHistoryRoute: (String) -> Unit,
    private val context: android.content.Context,
) : (HistoryEntry) -> Unit {
    override fun invoke(p0: HistoryEntry) {
        mineScreenOpenHistory(onWork, onPlayFile, onReadBook, onHistoryRoute, context, p0)
    }
}
