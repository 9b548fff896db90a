/*
 * A verse's id, number, text and headings, which default to an empty list.
 */
package ru.dorvolia.android.data.bible.reader

data class BibleVerse(
    val id: Int,
    val number: Int,
    val text: String,
    val headings: List<String> = emptyList(),
)
