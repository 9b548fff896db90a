/*
 * Two kinds of reader list row exist: a chapter heading, and a paragraph slice covering characters
 * start until end of the paragraph text. Keys join chapter id, paragraph index and start, so
 * slices of one paragraph stay distinct.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderDocument
import ru.dorvolia.android.data.reading.ReaderParagraph

internal sealed interface ReaderRow {
    val document: ReaderDocument
    val key: String

    data class Heading(override val document: ReaderDocument) : ReaderRow {
        override val key: String = "${document.chapter.id}:heading"
    }

    data class Paragraph(
        override val document: ReaderDocument,
        val index: Int,
        val value: ReaderParagraph,
        val start: Int = 0,
        val end: Int = value.text.length,
    ) : ReaderRow {
        override val key: String = "${document.chapter.id}:paragraph:$index:$start"
    }
}
