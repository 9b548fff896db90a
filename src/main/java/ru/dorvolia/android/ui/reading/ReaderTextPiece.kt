/*
 * A span from start to end within a single reader row.
 */
package ru.dorvolia.android.ui.reading

data class ReaderTextPiece(val row: Int, val start: Int, val end: Int)
