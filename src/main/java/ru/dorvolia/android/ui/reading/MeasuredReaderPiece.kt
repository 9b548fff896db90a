/*
 * Pairs a reader page piece with the gap that follows it.
 */
package ru.dorvolia.android.ui.reading

internal data class MeasuredReaderPiece(
    val piece: ReaderPagePiece,
    val gapAfter: Int,
)
