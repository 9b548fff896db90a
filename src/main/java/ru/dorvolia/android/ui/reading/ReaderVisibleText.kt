/*
 * Builds on-screen text from pieces, each naming a row index and character range, joining their
 * slices with newlines; headings give the chapter title, image paragraphs give nothing.
 */
package ru.dorvolia.android.ui.reading

data class ReaderVisibleText(
    val pieces: List<ReaderTextPiece>,
    val text: String,
    val pageNumber: Int? = null,
    val pageCount: Int? = null
) {
    val cursor: ReaderCursor?
        get() = pieces.firstOrNull()?.let { ReaderCursor(it.row, it.start) }
}

internal fun readerVisibleText(rows: List<ReaderRow>, pieces: List<ReaderTextPiece>): ReaderVisibleText {
    val text = pieces.joinToString(separator = "\n") { piece ->
        val source = rows.getOrNull(piece.row)?.plainText().orEmpty()
        // Clamping means a stale range never throws: start 5, end 3 on a 4-char row becomes 4..4,
        // an empty slice.
        val start = piece.start.coerceIn(0, source.length)
        val end = piece.end.coerceIn(start, source.length)
        source.substring(start, end).trimEnd('\n')
    }
    return ReaderVisibleText(pieces, text)
}

private fun ReaderRow.plainText() = when (this) {
    is ReaderRow.Heading -> document.chapter.title
    is ReaderRow.Paragraph -> if (value.imagePath == null) value.text else ""
}
