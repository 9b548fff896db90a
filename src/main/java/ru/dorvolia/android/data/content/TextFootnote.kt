/*
 * Footnote marker and text; start and end are optional, defaulting to null.
 */
package ru.dorvolia.android.data.content

data class TextFootnote(
    val marker: String,
    val text: String,
    val start: Int? = null,
    val end: Int? = null
)
