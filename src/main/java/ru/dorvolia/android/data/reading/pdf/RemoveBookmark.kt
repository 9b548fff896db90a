/*
 * Deletes one bookmark and queues its deletion for sync; callers run it in a transaction.
 */
package ru.dorvolia.android.data.reading.pdf

internal fun PdfPositionStore.removeBookmarkTransaction(bookId: Long, page: Int, owner: String) {
    db.records().removeBookmark(bookId, page, owner)
    sync.changed(owner, "$bookId:$page", null)
}
