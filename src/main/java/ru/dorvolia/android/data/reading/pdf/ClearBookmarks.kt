/*
 * Queues a sync deletion for each matching bookmark, reading them page by page through a keyset
 * cursor, then deletes them and returns the deleted count.
 */
package ru.dorvolia.android.data.reading.pdf

internal fun PdfPositionStore.clearBookmarksTransaction(bookId: Long?, owner: String): Int {
    var cursor: PdfBookmark? = null
    do {
        val page = db.records()
            .bookmarkPage(bookId, cursor?.createdAt, cursor?.bookId, cursor?.page, owner)
        page.forEach { sync.changed(it.owner, "${it.bookId}:${it.page}", null) }
        cursor = page.lastOrNull()
    } while (cursor != null)
    return db.records().clearBookmarks(bookId, owner)
}
