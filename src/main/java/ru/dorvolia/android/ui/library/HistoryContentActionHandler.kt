/*
 * Routes a content action from a history entry. Work entries pass the action on with their work
 * id; every other kind ignores the action and opens the entry instead.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.ui.home.HomeContentAction

internal class HistoryContentActionHandler(
    private val onContentAction: (Long, HomeContentAction) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onPlayFile: (Long, Long, String) -> Unit,
    private val onReadBook: (Long) -> Unit,
    private val onHistoryRoute: (String) -> Unit,
    private val context: android.content.Context,
) : (ru.dorvolia.android.data.history.HistoryEntry, HomeContentAction) -> Unit {
    override fun invoke(
        entry: ru.dorvolia.android.data.history.HistoryEntry,
        action: HomeContentAction,
    ) {
        // A work entry with a null work id is dropped silently. The return stops it from falling
        // through to the open path.
        if (entry.kind == HistoryKind.WORK) {
            entry.workId?.let { onContentAction(it, action) }
            return
        }
        mineScreenOpenHistory(
            onWork,
            onPlayFile,
            onReadBook,
            onHistoryRoute,
            context,
            entry,
        )
    }
}
