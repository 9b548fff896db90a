/*
 * Immutable value holding one book's slug, titles, testament, optional module number and chapters.
 */
package ru.dorvolia.android.data.bible.reader

data class BibleBook(
    val slug: String,
    val title: String,
    val shortTitle: String,
    val testament: String,
    val moduleBookNumber: Int?,
    val chapters: List<BibleChapter>,
)
