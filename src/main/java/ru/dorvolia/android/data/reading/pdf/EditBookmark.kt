/*
 * Rewrites a bookmark's note in one transaction, throwing if the row is gone, then sends the
 * re-read row to sync and bumps the bookmark revision.
 */
package ru.dorvolia.android.data.reading.pdf

import kotlinx.coroutines.flow.update

internal fun PdfPositionStore.editBookmarkBody(bookId: Long, page: Int, owner: String, note: String) {
    require(note.length <= 8_192)
    db.runInTransaction {
        val current = db.records().bookmark(bookId, page, owner)
            ?: error("Закладка удалена")
        // The new modifiedAt always moves forward: clock 1000 with stored 1000 writes 1001.
        db.records().editBookmark(
            bookId,
            page,
            note,
            maxOf(System.currentTimeMillis(), current.modifiedAt + 1),
            current.owner
        )
        db.records().bookmark(bookId, page, current.owner)?.let(::changed)
    }
    bookmarkRevision.update { it + 1 }
}
