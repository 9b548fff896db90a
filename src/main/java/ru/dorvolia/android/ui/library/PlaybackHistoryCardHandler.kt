/*
 * Opens a playback history group through its latest entry only, using the same
 * mineScreenOpenHistoryCard helper as the single-card handlers. Older entries in the group are not
 * passed.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.reading.ReaderSavedBook

internal class PlaybackHistoryCardHandler(
    private val savedBooks: List<ReaderSavedBook>,
    private val onWork: (Long) -> Unit,
    private val onHistoryRoute: (String) -> Unit,
    private val context: android.content.Context,
) : (PlaybackHistoryGroup) -> Unit {
    override fun invoke(group: PlaybackHistoryGroup) {
        mineScreenOpenHistoryCard(
            savedBooks,
            onWork,
            onHistoryRoute,
            context,
            group.latest,
        )
    }
}
