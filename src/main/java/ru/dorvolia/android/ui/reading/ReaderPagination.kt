/*
 * Splits reader rows (headings, text paragraphs and image paragraphs) into pages that each fit a
 * given pixel height, merging consecutive lines of one row into a single piece. paginateReader
 * does the measuring and page breaking. appendReaderSection and prependReaderSection re-run
 * pagination on a slice of rows, starting from or ending at a page boundary, and stitch the result
 * onto the existing pages. readerPageWindow trims a long page list around the visible page, and
 * pageFor maps a cursor back to a page index.
 */
package ru.dorvolia.android.ui.reading

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield

/**
 * Gives no gap after a piece that stops before its paragraph's text ends, so a paragraph broken
 * across pages shows no spacing at the break.
 */
internal fun readerPieceSpacing(row: ReaderRow, piece: ReaderPagePiece, spacing: Int): Int =
    if (row is ReaderRow.Paragraph && piece.end < row.value.text.length) 0 else spacing

/**
 * firstCharacter applies only to the first row and lastCharacter only to the last. For each chunk
 * formattedMeasure is tried first, and a null result falls back to measure on the plain substring.
 */
internal suspend fun paginateReader(
    rows: List<ReaderRow>,
    height: Int,
    spacing: Int,
    measure: (text: String, heading: Boolean) -> List<ReaderLine>,
    firstCharacter: Int = 0,
    lastCharacter: Int? = null,
    formattedMeasure: ((ReaderRow, Int, Int) -> List<ReaderLine>?)? = null,
): List<ReaderPage> {
    require(height > 0)
    val pages = mutableListOf<ReaderPage>()
    var current = mutableListOf<ReaderPagePiece>()
    var used = 0
    // Always resets the height counter, but never emits an empty page.
    fun finishPage() {
        if (current.isNotEmpty()) pages += ReaderPage(current.toList())
        current = mutableListOf()
        used = 0
    }
    rows.forEachIndexed { index, row ->
        coroutineContext.ensureActive()
        val imagePath = (row as? ReaderRow.Paragraph)?.value?.imagePath
        if (imagePath != null) {
            // For example, with height 1000 an image takes 650. Its piece has start equal to end,
            // which pageFor treats as covering any cursor on that row.
            val imageHeight = (height * 0.65f).toInt().coerceAtLeast(1)
            if (used + imageHeight > height) finishPage()
            current += ReaderPagePiece(index, 0, 0, imageHeight)
            used += imageHeight + spacing
            yield()
            return@forEachIndexed
        }
        // Avoids a heading near the page bottom. With height 800 and used 650, only 150 is left,
        // which is below 200, so the page breaks first.
        if (row is ReaderRow.Heading && used > 0 && height - used < height / 4) finishPage()
        val start = when (row) {
            is ReaderRow.Heading -> if (index == 0) firstCharacter else 0
            is ReaderRow.Paragraph -> maxOf(row.start, if (index == 0) firstCharacter else 0)
        }
        // The start is clamped to the row end so that substring cannot throw when firstCharacter
        // runs past the slice.
        var text = when (row) {
            is ReaderRow.Heading ->
                row.document.chapter.title.substring(start.coerceIn(0, row.document.chapter.title.length))
            is ReaderRow.Paragraph -> row.value.text.substring(start.coerceAtMost(row.end), row.end)
        }
        if (index == rows.lastIndex && lastCharacter != null) {
            // lastCharacter is an offset into the row's text, so subtracting start turns it into a
            // length within text.
            text = text.take((lastCharacter - start).coerceIn(0, text.length))
        }
        // Long texts are measured in chunks, cut at a space where one is near the chunk end.
        var offset = 0
        while (offset < text.length) {
            var endOffset = (offset + 8_000).coerceAtMost(text.length)
            // Keeps a surrogate pair in one chunk.
            if (endOffset < text.length && text[endOffset - 1].isHighSurrogate()) endOffset--
            if (endOffset < text.length) {
                val space = text.lastIndexOf(' ', startIndex = endOffset - 1)
                // A space only counts if it lies past the chunk's middle. For a chunk at 0, a
                // space at 7990 ends it at 7991, while a space at 3000 is ignored and the hard cut
                // stays.
                if (space > offset + 4_000) endOffset = space + 1
            }
            fun acceptLine(line: ReaderLine) {
                // The clamp lets a line taller than the page still sit alone on a page.
                val lineHeight = line.height.coerceIn(1, height)
                if (used + lineHeight > height) finishPage()
                // Measured offsets are relative to the chunk, so start plus offset turns them into
                // row-text offsets.
                val lineStart = start + offset + line.start
                val lineEnd = start + offset + line.end
                val last = current.lastOrNull()
                // A line continuing the previous piece of this row on the same page extends that
                // piece rather than adding one.
                if (last != null && last.row == index && last.end == lineStart) {
                    current[current.lastIndex] =
                        last.copy(end = lineEnd, height = last.height + lineHeight)
                } else current += ReaderPagePiece(index, lineStart, lineEnd, lineHeight)
                used += lineHeight
            }
            val fastLines = formattedMeasure?.invoke(row, start + offset, start + endOffset)
            if (fastLines != null) {
                fastLines.forEach(::acceptLine)
            } else {
                measure(text.substring(offset, endOffset), row is ReaderRow.Heading).forEach(::acceptLine)
            }
            offset = endOffset
            yield()
        }
        if (index != rows.lastIndex || lastCharacter == null) {
            // A truncated last row, or a paragraph slice ending mid-text, gets no trailing
            // spacing.
            if (row !is ReaderRow.Paragraph || row.end == row.value.text.length) used += spacing
        }
        yield()
    }
    finishPage()
    return pages
}

internal suspend fun appendReaderSection(
    rows: List<ReaderRow>,
    current: List<ReaderPage>,
    lastRow: Int,
    height: Int,
    spacing: Int,
    measure: (String, Boolean) -> List<ReaderLine>,
    formattedMeasure: ((ReaderRow, Int, Int) -> List<ReaderLine>?)? = null,
): List<ReaderPage> {
    val cursor = current.last().cursor
    // The last page is rebuilt from its cursor, so it is dropped below and replaced.
    val pages = paginateReader(
        rows.subList(cursor.row, lastRow + 1),
        height,
        spacing,
        measure,
        firstCharacter = cursor.character,
        formattedMeasure = formattedMeasure,
    )
    return current.dropLast(1) + pages.withRowOffset(cursor.row)
}

internal suspend fun prependReaderSection(
    rows: List<ReaderRow>,
    current: List<ReaderPage>,
    firstRow: Int,
    height: Int,
    spacing: Int,
    measure: (String, Boolean) -> List<ReaderLine>,
    formattedMeasure: ((ReaderRow, Int, Int) -> List<ReaderLine>?)? = null,
): List<ReaderPage> {
    val cursor = current.first().cursor
    // Returns the pages unchanged if they already begin before firstRow.
    if (cursor.row < firstRow) return current
    // When reaching the start, everything up to the last page's final piece is paginated again
    // from row 0.
    if (firstRow == 0) {
        val end = current.last().pieces.last()
        return paginateReader(
            rows.subList(0, end.row + 1),
            height,
            spacing,
            measure,
            lastCharacter = end.end,
            formattedMeasure = formattedMeasure,
        )
    }
    val end = current.first().pieces.last()
    return previousReaderPages(
        rows.subList(firstRow, end.row + 1),
        height,
        spacing,
        measure,
        lastCharacter = end.end,
        formattedMeasure = formattedMeasure,
    ).withRowOffset(firstRow) + current.drop(1)
}

internal fun readerPageWindow(
    pages: List<ReaderPage>,
    visible: Int,
    limit: Int = 400,
): Pair<List<ReaderPage>, Int> {
    if (pages.size <= limit) return pages to visible
    // Centres the window on the visible page. With 1000 pages, visible 950 and limit 400, 750
    // clamps to 600, giving pages 600 to 999 and index 350.
    val start = (visible - limit / 2).coerceIn(0, pages.size - limit)
    return pages.subList(start, start + limit).toList() to visible - start
}

internal fun List<ReaderPage>.pageFor(cursor: ReaderCursor): Int {
    indexOfFirst { page ->
        page.pieces.any { piece ->
            piece.row == cursor.row &&
                cursor.character >= piece.start &&
                (cursor.character < piece.end || piece.start == piece.end)
        }
    }.takeIf { it >= 0 }?.let { return it }
    // If no page contains the cursor, this picks the last page starting at or before it, or 0 if
    // there is none.
    val lastBefore = indexOfLast { page ->
        page.cursor.row < cursor.row ||
            (page.cursor.row == cursor.row && page.cursor.character <= cursor.character)
    }
    return lastBefore.coerceAtLeast(0)
}
