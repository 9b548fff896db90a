/*
 * Groups consecutive rows into index ranges whose estimated size stays within a character limit.
 * It also shifts the row index of every piece in a list of pages by a fixed offset.
 */
package ru.dorvolia.android.ui.reading

import kotlin.ranges.IntRange
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.until

internal fun readerPageSections(rows: List<ReaderRow>, limit: Int = 12_000): List<IntRange> {
    val result = mutableListOf<IntRange>()
    var start = 0
    var characters = 0
    rows.forEachIndexed { index, row ->
        val length = when (row) {
            is ReaderRow.Heading -> row.document.chapter.title.length
            is ReaderRow.Paragraph -> (row.end - row.start).coerceAtLeast(500)
        }
        // With index > start, each section holds at least one row. With rows of 5000 each and a
        // limit of 12000, the ranges are 0..1 and 2..2.
        if (index > start && characters + length > limit) {
            result += start until index
            start = index
            characters = 0
        }
        characters += length
    }
    // An empty row list yields no sections.
    if (start < rows.size) result += start until rows.size
    return result
}

internal fun List<ReaderPage>.withRowOffset(offset: Int): List<ReaderPage> = map { page -> ReaderPage(page.pieces.map { piece ->
    piece.copy(row = piece.row + offset)
}) }
