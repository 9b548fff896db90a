/*
 * A highlight over start to end, with a colour string and an optional annotation id.
 */
package ru.dorvolia.android.ui.reading

data class ReaderTextHighlight(val start: Int, val end: Int, val color: String, val annotationId: String? = null)
