/*
 * A saved highlight pairs an id and a color string with its text range.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderTextRange

data class ReaderSavedHighlight(
    val id: String,
    val color: String,
    val range: ReaderTextRange,
)
