/*
 * Pairs a page's pieces with a cursor at the first piece, which must exist, since first() throws
 * on an empty list.
 */
package ru.dorvolia.android.ui.reading

internal data class ReaderPage(val pieces: List<ReaderPagePiece>) {
    val cursor: ReaderCursor
        get() = pieces.first().let { ReaderCursor(it.row, it.start) }
}
