/*
 * Builds a passage preview only from Bible editions already cached in the repository. Each
 * edition's document resolves the reference to a book, chapter and verse range, and the verses in
 * that range become one translation. The first edition that yields verses also supplies the whole
 * chapter with the range flagged, a reader path and, when the book has a module number, passage
 * coordinates. Returns null when no cached edition yields verses.
 */
package ru.dorvolia.android.data.bible

import ru.dorvolia.android.data.bible.reader.BibleEdition
import ru.dorvolia.android.data.bible.reader.BibleRepository
import ru.dorvolia.android.data.bible.reader.resolveBibleReference

// The preferred edition is tried first; the first edition with matching verses builds the preview,
// every edition with matching verses adds a translation.
suspend fun offlineBiblePreview(
    repository: BibleRepository,
    reference: String,
    preferred: BibleEdition
): BiblePreview? {
    val translations = mutableListOf<BibleTranslation>()
    var primary: BiblePreview? = null
    // Putting preferred first and filtering it out of the rest visits every edition exactly once.
    for (edition in listOf(preferred) + BibleEdition.entries.filter { it != preferred }) {
        val document = repository.cached(edition) ?: continue
        val location = resolveBibleReference(document, reference) ?: continue
        val book = document.book(location) ?: continue
        val chapter = book.chapters.find { it.number == location.chapter } ?: continue
        // The range is inclusive, so verse 3 to 5 keeps three verses; when location.to is below
        // location.verse it is empty and the edition is skipped.
        val selected = chapter.verses.filter { it.number in location.verse..location.to }
            .map { BibleVerse(it.number.toString(), it.text) }
        if (selected.isEmpty()) continue
        translations += BibleTranslation(edition.code, edition.title, selected)
        if (primary == null) {
            primary = BiblePreview(
                reference = reference,
                translationTitle = edition.title,
                defaultTranslationCode = edition.code,
                verses = selected,
                translations = emptyList(),
                parallels = emptyList(),
                chapter = chapter.verses.map {
                    BibleVerse(it.number.toString(), it.text, it.number in location.verse..location.to)
                },
                chapterReference = "${book.shortTitle} ${location.chapter}",
                readerPath = location.path,
                truncated = false,
                modulePassage = book.moduleBookNumber?.let {
                    BiblePassageCoordinates(it, location.chapter, location.verse, location.to)
                }
            )
        }
    }
    // Translations, including the primary edition's own, are attached after the loop once every
    // edition has been tried.
    return primary?.copy(translations = translations)
}
