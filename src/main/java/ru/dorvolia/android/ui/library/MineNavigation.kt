/*
 * Routes a tap on a saved item or a history entry to one of the supplied callbacks (work, author,
 * file, reader, in-app route or web). The "Card" variants handle taps on card views: file shelves
 * and work-like history kinds open the work itself, and everything else goes to `openMineItem` or
 * `openMineHistory` with no-op file and reader callbacks. When a needed id is missing or not
 * numeric, often no callback fires at all.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf

/** Открывает материал из нативных полок. */
internal fun openMineItemCard(
    item: LibraryItem,
    onWork: (Long) -> Unit,
    onAuthor: (Long, String) -> Unit,
    onRoute: (String) -> Unit,
    onWeb: (String?) -> Unit,
) {
    // From a card, a saved file opens its whole work; without a `workId` the tap does nothing.
    val fileShelf = item.shelf == LibraryShelf.FAVORITE_FILES || item.shelf == LibraryShelf.LATER_FILES
    if (fileShelf) {
        item.workId?.let(onWork)
        return
    }
    // The file callback is a no-op here, and file shelves have already returned above.
    openMineItem(item, onWork, onAuthor, { _, _, _ -> }, onRoute, onWeb)
}

internal fun openMineHistoryCard(
    entry: HistoryEntry,
    onWork: (Long) -> Unit,
    onRoute: (String) -> Unit,
    onWeb: (String?) -> Unit,
) {
    // For these kinds the work takes priority; a book without a work opens "/book/<fileId>" on the
    // web, and the other kinds without a work do nothing.
    if (entry.kind == HistoryKind.WORK || entry.kind == HistoryKind.AUDIO || entry.kind == HistoryKind.VIDEO || entry.kind == HistoryKind.BOOK) {
        val workId = entry.workId
        if (workId != null) onWork(workId)
        else if (entry.kind == HistoryKind.BOOK) entry.fileId?.let { onWeb("/book/$it") }
        return
    }
    // Audio, video and book have returned above, so the no-op file and reader callbacks are never
    // needed.
    openMineHistory(entry, onWork, { _, _, _ -> }, {}, onRoute, onWeb)
}

internal fun openMineItem(
    item: LibraryItem,
    onWork: (Long) -> Unit,
    onAuthor: (Long, String) -> Unit,
    onFile: (Long, Long, String) -> Unit,
    onRoute: (String) -> Unit,
    onWeb: (String?) -> Unit,
) {
    when (item.shelf) {
        // A non-numeric author id falls back to the web with `sourceUrl`, which may itself be
        // null.
        LibraryShelf.FAVORITE_AUTHORS -> item.id.toLongOrNull()?.let { onAuthor(it, item.title) } ?: onWeb(item.sourceUrl)
        LibraryShelf.FAVORITE_FILES, LibraryShelf.LATER_FILES -> {
            val workId = item.workId ?: return
            // Parsed as in `mineCard`: the text after the first underscore, positive values only.
            val fileId = item.id.substringAfter('_').toLongOrNull()?.takeIf { it > 0 }
            val kind = item.kind
            // Only audio and video go to the file player; book files and unparsable ids open the
            // work. The `requireNotNull` holds because set membership already implies a non-null
            // kind.
            if (fileId != null && kind in setOf("audio", "video")) onFile(workId, fileId, requireNotNull(kind))
            else onWork(workId)
        }
        LibraryShelf.FAVORITE_CAMPAIGNS, LibraryShelf.LATER_CAMPAIGNS ->
            item.id.toLongOrNull()?.let { onRoute("fund:$it") } ?: Unit
        LibraryShelf.FAVORITE_ARTICLES, LibraryShelf.LATER_ARTICLES -> onWeb(item.sourceUrl)
        else -> item.workId?.let(onWork) ?: Unit
    }
}

internal fun openMineHistory(
    entry: HistoryEntry,
    onWork: (Long) -> Unit,
    onFile: (Long, Long, String) -> Unit,
    onRead: (Long) -> Unit,
    onRoute: (String) -> Unit,
    onWeb: (String?) -> Unit,
) {
    when (entry.kind) {
        HistoryKind.WORK -> entry.workId?.let(onWork)
        HistoryKind.AUDIO, HistoryKind.VIDEO -> {
            val workId = entry.workId
            val fileId = entry.fileId
            if (workId != null && fileId != null) {
                onFile(workId, fileId, if (entry.kind == HistoryKind.VIDEO) "video" else "audio")
            }
        }
        // Book history opens the reader by file id, not the work.
        HistoryKind.BOOK -> entry.fileId?.let(onRead)
        HistoryKind.CAMPAIGN, HistoryKind.DONATION -> entry.id.toLongOrNull()?.let { onRoute("fund:$it") }
        HistoryKind.ARTICLE, HistoryKind.BIBLE, HistoryKind.LINK -> onWeb(entry.url)
        // Section entries use their id directly as the route.
        HistoryKind.SECTION -> onRoute(entry.id)
    }
}
