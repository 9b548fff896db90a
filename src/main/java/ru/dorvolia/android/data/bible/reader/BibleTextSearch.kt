/*
 * Builds search results for a query over one document, limited to the current book when the scope
 * asks for it. If the query resolves as a reference, a "reference" hit goes first. Every verse
 * accepted by BibleSearchMatcher follows, in book, chapter and verse order.
 */
package ru.dorvolia.android.data.bible.reader

import ru.dorvolia.android.data.bible.BibleSearchHit

internal fun searchBibleDocument(
    document: BibleDocument,
    query: String,
    scope: BibleSearchScope,
    bookSlug: String,
    exact: Boolean,
    checkCancelled: () -> Unit = {},
): List<BibleSearchHit> {
    val matcher = BibleSearchMatcher(query, exact)
    val results = mutableListOf<BibleSearchHit>()
    resolveBibleReference(document, query)?.let { reference ->
        if (!scope.currentBook || reference.slug == bookSlug) {
            val referenceBook = document.book(reference)
            results += BibleSearchHit(
                "${referenceBook?.title} ${reference.chapter}:${reference.verse}",
                "Перейти к отрывку", reference.path, "reference",
            )
        }
    }
    val books = document.books.filter { !scope.currentBook || it.slug == bookSlug }
    for (book in books) {
        for (chapter in book.chapters) {
            // Cancellation is checked once per chapter, before its verses are scanned.
            checkCancelled()
            for (verse in chapter.verses) {
                if (!matcher.matches(verse.text)) continue
                results += BibleSearchHit(
                    "${book.shortTitle} ${chapter.number}:${verse.number}",
                    verse.text,
                    BibleLocation(book.slug, chapter.number, verse.number).path +
                        "?translation=${document.edition.code}",
                    "translation",
                )
                // A reference hit counts toward the limit of 100, so at most 99 verse hits follow
                // it.
                if (results.size == 100) return results
            }
        }
    }
    return results
}
