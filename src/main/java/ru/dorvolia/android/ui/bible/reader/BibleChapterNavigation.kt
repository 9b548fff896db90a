/*
 * Finds the chapter one step before or after a location, with all books joined in order into one
 * list of slug and chapter pairs.
 */
package ru.dorvolia.android.ui.bible.reader

import ru.dorvolia.android.data.bible.reader.BibleBook
import ru.dorvolia.android.data.bible.reader.BibleLocation

fun adjacentBibleChapter(
    books: List<BibleBook>,
    location: BibleLocation,
    direction: Int,
): BibleLocation? {
    if (direction != -1 && direction != 1) return null
    val chapters = books.flatMap { book ->
        book.chapters.map { book.slug to it.number }
    }
    val index = chapters.indexOf(location.slug to location.chapter)
    if (index < 0) return null
    // At the last chapter of the last book with direction 1, getOrNull gives null.
    val next = chapters.getOrNull(index + direction) ?: return null
    return BibleLocation(slug = next.first, chapter = next.second)
}
