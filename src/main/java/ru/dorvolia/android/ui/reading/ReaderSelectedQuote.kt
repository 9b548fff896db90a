/*
 * Holds the selected quote text with its start and end reader cursors.
 */
package ru.dorvolia.android.ui.reading

data class ReaderSelectedQuote(
    val text: String,
    val start: ReaderCursor,
    val end: ReaderCursor
)
