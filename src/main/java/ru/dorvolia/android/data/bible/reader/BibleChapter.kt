/*
 * Holds one chapter's number and its verses.
 */
package ru.dorvolia.android.data.bible.reader

data class BibleChapter(
    val number: Int,
    val verses: List<BibleVerse>,
)
