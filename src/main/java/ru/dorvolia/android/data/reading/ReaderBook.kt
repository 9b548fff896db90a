package ru.dorvolia.android.data.reading

data class ReaderBook(
    val bookId: Long,
    val workId: Long,
    val title: String,
    val author: String?,
    val version: String,
    val chapters: List<ReaderChapter>,
    val toc: List<ReaderTocItem>,
    val assets: Map<String, ReaderImage>,
    val payloadJson: String,
) {
    /**
     * Builds one document per chapter, each carrying the book's metadata, the chapter count and
     * the whole table of contents.
     */
    fun documents(): List<ReaderDocument> = chapters.map { chapter ->
        ReaderDocument(bookId, workId, title, author, version, chapters.size, chapter, toc)
    }
}
