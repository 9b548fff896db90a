package ru.dorvolia.android.ui.reading

data class ReaderVisibleText(
    val pieces: List<ReaderTextPiece>,
    val text: String,
    val pageNumber: Int? = null,
    val pageCount: Int? = null
) {
    /**
     * Null when there are no pieces; otherwise it is the first piece's row and start.
     */
    val cursor: ReaderCursor?
        get() = pieces.firstOrNull()?.let { ReaderCursor(it.row, it.start) }
}
