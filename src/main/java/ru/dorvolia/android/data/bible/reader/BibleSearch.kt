/*
 * Turns a query into a BibleLocation that exists in the document, or null. A string that
 * BibleLocation.fromUrl accepts is only checked against the document. Anything else is parsed as a
 * book name, a chapter and an optional verse range.
 */
package ru.dorvolia.android.data.bible.reader

internal fun resolveBibleReference(document: BibleDocument, reference: String): BibleLocation? {
    val location = BibleLocation.fromUrl(reference)
    if (location != null) {
        val book = document.book(location) ?: return null
        val chapter = book.chapters.firstOrNull { it.number == location.chapter } ?: return null
        if (chapter.verses.none { it.number == location.verse }) return null
        return location
    }
    // For example, "Ин 3:16-18" gives book "Ин", chapter 3 and verses 16 to 18. "Ин 3" leaves
    // groups 3 and 4 empty, so the range becomes verse 1 to verse 1.
    val parsed = Regex("""^(.+?)\s*(\d{1,3})(?:\s*[:,]\s*(\d{1,3})(?:\s*[-–]\s*(\d{1,3}))?)?$""")
        .matchEntire(reference.trim()) ?: return null
    val bookName = parsed.groupValues[1].normalize()
    val book = document.books.firstOrNull { listOf(it.shortTitle, it.title, it.slug).map { value -> value.normalize() }.contains(bookName) } ?: return null
    val chapterNumber = parsed.groupValues[2].toIntOrNull() ?: return null
    val verse = parsed.groupValues[3].toIntOrNull() ?: 1
    val endVerse = parsed.groupValues[4].toIntOrNull() ?: verse
    if (endVerse < verse) return null
    val chapter = book.chapters.firstOrNull { it.number == chapterNumber } ?: return null
    // Only the start verse is looked up in the chapter.
    if (chapter.verses.none { it.number == verse }) return null
    return BibleLocation(book.slug, chapterNumber, verse, endVerse)
}

/**
 * Lowercases the text and drops everything except letters and digits, so "1 Кор." and "1кор"
 * compare equal.
 */
private fun String.normalize(): String =
    lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")
