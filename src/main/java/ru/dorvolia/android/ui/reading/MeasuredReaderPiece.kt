package ru.dorvolia.android.ui.reading

/**
 * Pairs a page piece with the gap laid out after it.
 */
private data class MeasuredReaderPiece(
    val piece: ReaderPagePiece,
    val gapAfter: Int,
)
