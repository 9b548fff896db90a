/*
 * Splits reader rows into pages, working backwards from the end of the text, so the final page
 * ends at lastCharacter and earlier pages take whatever remains. The first pass turns every row
 * into measured pieces. Image paragraphs become one fixed-height piece, and text is measured in
 * chunks through formattedMeasure when it returns lines, otherwise through measure. The second
 * pass walks the pieces in reverse, packing them into pages no taller than height. Both passes
 * check for cancellation and yield between rows and chunks.
 */
package ru.dorvolia.android.ui.reading

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield

internal suspend fun previousReaderPages(
    rows: List<ReaderRow>,
    height: Int,
    spacing: Int,
    measure: (String, Boolean) -> List<ReaderLine>,
    lastCharacter: Int,
    formattedMeasure: ((ReaderRow, Int, Int) -> List<ReaderLine>?)? = null,
): List<ReaderPage> {
    // Piece heights are clamped into 1..height below, so any single piece fits on an empty page.
    require(height > 0)
    val parts = mutableListOf<MeasuredReaderPiece>()
    rows.forEachIndexed { rowIndex, row ->
        currentCoroutineContext().ensureActive()
        // An image takes a zero-length span and 65% of the page height, so a height of 1000 gives
        // 650.
        if (row is ReaderRow.Paragraph && row.value.imagePath != null) {
            parts += MeasuredReaderPiece(
                piece = ReaderPagePiece(
                    row = rowIndex,
                    start = 0,
                    end = 0,
                    height = (height * 0.65f).toInt().coerceAtLeast(1),
                ),
                gapAfter = spacing,
            )
            yield()
            return@forEachIndexed
        }
        val rowStart = when (row) {
            is ReaderRow.Heading -> 0
            is ReaderRow.Paragraph -> row.start
        }
        val text = when (row) {
            is ReaderRow.Heading -> row.document.chapter.title
            is ReaderRow.Paragraph -> row.value.text
        }
        val rowEnd = when (row) {
            is ReaderRow.Heading -> text.length
            is ReaderRow.Paragraph -> row.end
        }
        // Only the last row is cut at lastCharacter, so rowEnd 500 with lastCharacter 320 stops at
        // 320. If lastCharacter falls before rowStart, the text is empty and the row yields no
        // pieces.
        val readableEnd = if (rowIndex == rows.lastIndex) minOf(rowEnd, lastCharacter) else rowEnd
        val readableText = text.substring(rowStart, readableEnd.coerceAtLeast(rowStart))
        var localStart = 0
        // Measure long text in chunks, avoiding split surrogate pairs and preferring a break after a space.
        while (localStart < readableText.length) {
            // With a space after localStart + 4000, the chunk ends just past the last space, so a
            // space at 7990 gives localEnd 7991.
            var localEnd = (localStart + 8_000).coerceAtMost(readableText.length)
            if (localEnd < readableText.length && readableText[localEnd - 1].isHighSurrogate()) localEnd--
            if (localEnd < readableText.length) {
                val wordBoundary = readableText.lastIndexOf(' ', localEnd - 1)
                if (wordBoundary > localStart + 4_000) localEnd = wordBoundary + 1
            }
            // Line offsets are relative to the chunk, so rowStart + localStart is added back to
            // make them row offsets.
            val lines = formattedMeasure?.invoke(row, rowStart + localStart, rowStart + localEnd)
                ?: measure(
                    readableText.substring(localStart, localEnd),
                    row is ReaderRow.Heading,
                )
            lines.forEachIndexed { index, line ->
                val gap = if (
                    localEnd == readableText.length &&
                    index == lines.lastIndex &&
                    readableEnd == text.length
                ) {
                    spacing
                } else {
                    0
                }
                parts += MeasuredReaderPiece(
                    piece = ReaderPagePiece(
                        row = rowIndex,
                        start = rowStart + localStart + line.start,
                        end = rowStart + localStart + line.end,
                        height = line.height.coerceIn(1, height),
                    ),
                    gapAfter = gap,
                )
            }
            localStart = localEnd
            yield()
        }
        yield()
    }

    val pages = mutableListOf<ReaderPage>()
    var current = mutableListOf<ReaderPagePiece>()
    var used = 0
    fun finish() {
        if (current.isNotEmpty()) pages += ReaderPage(current.asReversed().toList())
        current = mutableListOf()
        used = 0
    }
    for (part in parts.asReversed()) {
        currentCoroutineContext().ensureActive()
        val piece = part.piece
        // gapAfter separates this piece from the one after it, which is already on the page, so
        // the first piece on a page adds no gap.
        var gap = if (current.isEmpty()) 0 else part.gapAfter
        if (used + gap + piece.height > height) {
            finish()
            gap = 0
        }
        // Pieces are walked backwards, so a piece ending where the previous one starts is merged into it.
        val last = current.lastOrNull()
        // Heights are summed so the merged piece still reserves the space of both lines.
        if (last != null && last.row == piece.row && piece.end == last.start) {
            current[current.lastIndex] = last.copy(start = piece.start, height = last.height + piece.height)
        } else {
            current += piece
        }
        used += gap + piece.height
    }
    finish()
    // finish already restored reading order inside each page, and this restores the order of the
    // pages.
    return pages.asReversed()
}
