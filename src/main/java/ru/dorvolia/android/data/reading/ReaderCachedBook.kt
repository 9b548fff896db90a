/*
 * Pairs a loaded book with its etag, pin flag and persisted flag, which defaults to true.
 */
package ru.dorvolia.android.data.reading

data class ReaderCachedBook(
    val book: ReaderBook,
    val etag: String?,
    val pinned: Boolean,
    val persisted: Boolean = true
)
