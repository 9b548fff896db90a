/*
 * Holds one loaded chapter of a book together with its metadata and table of contents.
 */
package ru.dorvolia.android.data.reading

data class ReaderDocument(
    val bookId: Long,
    val workId: Long,
    val title: String,
    val author: String?,
    val version: String,
    val totalChapters: Int,
    val chapter: ReaderChapter,
    val toc: List<ReaderTocItem>,
)
