/*
 * Holds one book version's stored metadata: titles, chapter count, file name and size, etag,
 * pinned flag, and the checkedAt and usedAt values.
 */
package ru.dorvolia.android.data.reading

data class ReaderDocumentRecord(
    val bookId: Long,
    val workId: Long,
    val version: String,
    val title: String,
    val author: String?,
    val totalChapters: Int,
    val fileName: String,
    val byteSize: Long,
    val etag: String?,
    val pinned: Boolean,
    val checkedAt: Long,
    val usedAt: Long,
)
