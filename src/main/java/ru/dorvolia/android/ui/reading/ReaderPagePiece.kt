/*
 * Marks a character span within one row, plus a height.
 */
package ru.dorvolia.android.ui.reading

internal data class ReaderPagePiece(val row: Int, val start: Int, val end: Int, val height: Int)
