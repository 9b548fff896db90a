/*
 * Pairs the newest-first playback history entries of one kind for a work or single file with the
 * HomeItem shown for them, and picks Russian labels by whether the kind is audio.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.home.HomeItem

internal data class PlaybackHistoryGroup(
    val kind: HistoryKind,
    val key: String,
    val entries: List<HistoryEntry>,
    val item: HomeItem,
) {
    /**
     * Uses the first entry because playbackHistoryGroups sorts entries newest first; an empty list
     * throws NoSuchElementException.
     */
    val latest: HistoryEntry get() = entries.first()

    val railTitle: String
        get() = if (kind == HistoryKind.AUDIO) "Вы слушали" else "Вы смотрели"

    val filesTitle: String
        get() = if (kind == HistoryKind.AUDIO) "Прослушанные файлы" else "Просмотренные файлы"

    val playTitle: String
        get() = if (kind == HistoryKind.AUDIO) "Слушать" else "Смотреть"
}
