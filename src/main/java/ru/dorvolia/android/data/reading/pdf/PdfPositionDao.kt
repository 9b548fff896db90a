/*
 * Storage contract for per-owner PDF positions and page bookmarks; every call is scoped by an
 * owner string except put, bookmark(value) and trim, which take whole records or nothing.
 */
package ru.dorvolia.android.data.reading.pdf

import kotlinx.coroutines.flow.Flow
import ru.dorvolia.android.data.reading.ReaderAnnotationBook
import ru.dorvolia.android.data.reading.ReaderAnnotationTotals

interface PdfPositionDao {
    fun positions(owner: String): List<PdfRecord>
    fun booksPage(id: Long?, afterTime: Long?, afterId: Long?, owner: String): List<ReaderAnnotationBook>
    /**
     * Unlike the other reads, this returns a Flow, so callers can collect later changes to a
     * book's bookmarks instead of a one-off list.
     */
    fun bookmarks(id: Long, owner: String): Flow<List<PdfBookmark>>
    fun bookmark(id: Long, page: Int, owner: String): PdfBookmark?
    fun bookmarkedBooks(owner: String): List<Long>
    fun bookmarkPage(id: Long?, afterTime: Long?, afterId: Long?, afterPage: Int?, owner: String): List<PdfBookmark>
    fun totals(owner: String): ReaderAnnotationTotals
    fun get(ids: List<Long>, owner: String): List<PdfRecord>
    fun get(id: Long, owner: String): PdfRecord?
    fun put(record: PdfRecord)
    fun updateBook(id: Long, title: String, workId: Long, cover: String?, owner: String): Int
    fun bookmark(value: PdfBookmark)
    fun editBookmark(id: Long, page: Int, note: String, time: Long, owner: String): Int
    fun removeBookmark(id: Long, page: Int, owner: String)
    fun clearBookmarks(id: Long?, owner: String): Int
    fun clearPositions(owner: String)
    /**
     * Takes owner before id, the reverse of the other id-and-owner methods, so positional
     * arguments must follow this order.
     */
    fun removePosition(owner: String, id: Long)
    fun trim()
}
