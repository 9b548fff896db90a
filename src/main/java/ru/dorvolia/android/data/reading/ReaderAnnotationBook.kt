/*
 * Per-book annotation summary row produced by the grouped booksPage query.
 */
package ru.dorvolia.android.data.reading

data class ReaderAnnotationBook(
    val bookId: Long,
    val workId: Long,
    val title: String,
    val author: String?,
    val coverUrl: String?,
    val bookmarks: Int,
    val quotes: Int,
    val updatedAt: Long,
)
