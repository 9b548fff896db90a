/*
 * Builds a quote selector for an annotation from a book and two anchors, after capping the length
 * of the annotation's text.
 */
package ru.dorvolia.android

import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderQuoteAnchor
import ru.dorvolia.android.data.reading.ReaderQuoteSelector
import ru.dorvolia.android.data.reading.captureReaderQuote

internal fun captureSelector(
    value: ReaderAnnotation,
    book: ReaderBook,
    start: ReaderQuoteAnchor,
    end: ReaderQuoteAnchor,
): ReaderQuoteSelector {
    // Text longer than 65536 characters throws IllegalArgumentException before any capture starts.
    require(value.text.length <= 65536)

    return captureReaderQuote(
        book,
        start,
        end,
        value.text,
    )
}
