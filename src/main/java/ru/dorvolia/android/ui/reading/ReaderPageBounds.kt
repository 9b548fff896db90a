/*
 * Derives the inner page size after margins, a layout key, and an overall reading fraction over a
 * list of rows. Margins are clamped so the inner area keeps a size of at least 1 in each
 * direction.
 */
@file:JvmName("ReaderPageBoundsKt")

package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderPreferences
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal data class ReaderPageBounds(
    val width: Int,
    val height: Int,
    val horizontal: Int,
    val vertical: Int,
)

internal fun readerPageBounds(width: Int, height: Int, horizontal: Int, vertical: Int): ReaderPageBounds {
    val safeWidth = width.coerceAtLeast(1)
    val safeHeight = height.coerceAtLeast(1)
    /**
     * Each margin is capped at (size-1)/2 so the inner size stays at least 1. For example, width
     * 10 with margin 8 becomes margin 4, leaving 2.
     */
    val safeHorizontal = horizontal.coerceIn(0, (safeWidth - 1) / 2)
    val safeVertical = vertical.coerceIn(0, (safeHeight - 1) / 2)
    return ReaderPageBounds(
        width = safeWidth - safeHorizontal * 2,
        height = safeHeight - safeVertical * 2,
        horizontal = safeHorizontal,
        vertical = safeVertical,
    )
}

// Normalizes the settings that don't affect text layout, so equal layouts share one key.
internal fun ReaderPreferences.textLayoutKey(): ReaderPreferences = copy(
    background = "system",
)

/**
 * Sums each row's length plus break unit. Rows before the cursor count fully, and the cursor's own
 * row counts only up to the cursor.
 */
internal fun readerOverallProgress(rows: List<ReaderRow>, cursor: ReaderCursor): Float {
    var total = 0L
    var read = 0L
    rows.forEachIndexed { row, value ->
        val paragraph = value as? ReaderRow.Paragraph
        val rowStart = paragraph?.start ?: 0
        val length = when (value) {
            is ReaderRow.Heading -> value.document.chapter.title.length
            is ReaderRow.Paragraph -> paragraph!!.end - rowStart
        }
        // Headings and finished text paragraphs count one extra unit for their break.
        val paddingUnit = when (value) {
            is ReaderRow.Heading -> 1
            is ReaderRow.Paragraph -> if (value.value.imagePath == null && paragraph!!.end == value.value.text.length) 1 else 0
        }
        when {
            row < cursor.row -> read += length + paddingUnit
            // Only the part of the row before the cursor counts, clamped to the row's span.
            row == cursor.row -> read += (cursor.character - rowStart).coerceIn(0, length)
        }
        total += length + paddingUnit
    }
    // Dividing by total - 1 lets the last position reach 1. For a lone four-letter heading, total
    // is 5, so a cursor at character 4 gives 4/4 = 1.
    if (total <= 1) return 0f
    return (read.toFloat() / (total - 1)).coerceIn(0f, 1f)
}
