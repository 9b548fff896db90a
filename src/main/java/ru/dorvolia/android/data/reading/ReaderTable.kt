/*
 * Turns FB2 table rows, each a list of cells made of spans, into one TABLE paragraph whose text
 * pads each cell to its column width. Oversized tables fail require with IllegalArgumentException.
 * The original spans are kept between padding spans so their styling survives.
 */
package ru.dorvolia.android.data.reading

// Lays the table out as monospaced text with box-drawing cell separators.
fun readerTable(rows: List<List<List<ReaderSpan>>>): ReaderParagraph? {
    val columns = rows.maxOfOrNull { row -> row.size } ?: return null
    if (columns == 0) return null
    require(
        columns <= MAX_TABLE_COLUMNS &&
            rows.size <= MAX_TABLE_ROWS &&
            rows.sumOf { row -> row.size.toLong() } <= MAX_TABLE_CELLS,
    ) { "В FB2 слишком большая или сложная таблица." }
    // A column's width is its longest cell text, at least 1 and at most 80: cells of 3 and 95
    // characters give 80, and the longer cell is kept whole with no padding.
    val requestedWidth =
        (0 until columns).map { column ->
            maxOf(
                1,
                rows.mapNotNull { row ->
                    row.getOrNull(column)?.sumOf { span -> span.text.length }
                }.maxOrNull() ?: 0,
            ).coerceAtMost(MAX_TABLE_CELL_WIDTH)
        }
    val columnWidth =
        if (rows.size.toLong() * requestedWidth.sum() <= MAX_TABLE_DRAWABLE_CELLS) {
            requestedWidth
        } else {
            List(columns) { 1 }
        }
    val totalCharacters =
        rows.sumOf { row -> row.sumOf { cell -> cell.sumOf { span -> span.text.length.toLong() } } } +
            rows.size.toLong() * (columnWidth.sum() + columns * 4L)
    require(totalCharacters <= MAX_TABLE_TEXT_CHARACTERS) {
        "Текст таблицы FB2 слишком большой."
    }
    val spans =
        buildList {
            rows.forEachIndexed { rowIndex, row ->
                if (rowIndex > 0) add(ReaderSpan("\n"))
                add(ReaderSpan("│ "))
                columnWidth.forEachIndexed { column, width ->
                    val cell = row.getOrElse(column) { emptyList() }
                    addAll(cell)
                    val cellWidth = cell.sumOf { span -> span.text.length }
                    val separator = if (column + 1 >= columns) "" else " "
                    // A cell is padded with spaces to the column width and followed by " │", plus
                    // one extra space unless it is the last column.
                    add(ReaderSpan(" ".repeat((width - cellWidth).coerceAtLeast(0)) + " │" + separator))
                }
            }
        }
    return ReaderParagraph(
        spans.joinToString("") { span -> span.text },
        spans,
        block = ReaderBlock.TABLE,
    )
}

private const val MAX_TABLE_COLUMNS = 256

private const val MAX_TABLE_ROWS = 20_000

private const val MAX_TABLE_CELLS = 100_000

private const val MAX_TABLE_CELL_WIDTH = 80

private const val MAX_TABLE_DRAWABLE_CELLS = 2_000_000L

private const val MAX_TABLE_TEXT_CHARACTERS = 8_000_000L
