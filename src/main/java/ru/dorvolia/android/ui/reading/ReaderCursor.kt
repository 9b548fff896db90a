/*
 * Holds a row index and a character index, the latter defaulting to 0.
 */
package ru.dorvolia.android.ui.reading

data class ReaderCursor(val row: Int, val character: Int = 0)
