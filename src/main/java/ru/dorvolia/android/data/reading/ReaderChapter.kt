/*
 * One chapter of a book: id, title, index and its paragraphs.
 */
package ru.dorvolia.android.data.reading

data class ReaderChapter(
    val id: String,
    val title: String,
    val index: Int,
    val paragraphs: List<ReaderParagraph>
)
