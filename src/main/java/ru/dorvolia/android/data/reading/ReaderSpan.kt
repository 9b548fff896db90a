/*
 * A run of text with its inline formatting flags, optional footnote text and an optional script
 * value.
 */
package ru.dorvolia.android.data.reading

data class ReaderSpan(
    val text: String,
    val footnoteText: String? = null,
    val bold: Boolean = false,
    val italic: Boolean = false,
    val underline: Boolean = false,
    val strike: Boolean = false,
    val script: String? = null,
    val code: Boolean = false,
)
