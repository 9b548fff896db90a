/*
 * Writes an incoming bookmark for the owner only if it is newer than the stored one, keeping the
 * stored creation time, and reports whether it wrote.
 */
package ru.dorvolia.android.data.reading.pdf

internal fun PdfPositionStore.importBookmarkRow(value: PdfBookmark, owner: String): Boolean {
    val current = db.records().bookmark(value.bookId, value.page, owner)
    if (current != null && maxOf(current.createdAt, current.modifiedAt) >= value.modifiedAt)
        return false
    val cloned = value.copy(createdAt = current?.createdAt ?: value.createdAt, owner = owner)
    db.records().bookmark(cloned)
    changed(cloned)
    return true
}
