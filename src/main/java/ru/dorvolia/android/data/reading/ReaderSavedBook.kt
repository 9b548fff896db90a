package ru.dorvolia.android.data.reading

/** Metadata of a saved book. */
data class ReaderSavedBook(
    val bookId: Long,
    val workId: Long,
    val title: String,
    val author: String?,
    val totalChapters: Int,
    val sizeBytes: Long = 0L,
)
