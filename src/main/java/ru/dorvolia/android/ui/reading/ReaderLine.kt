/*
 * Immutable data class grouping integer start, end and height values.
 */
package ru.dorvolia.android.ui.reading

internal data class ReaderLine(val start: Int, val end: Int, val height: Int)
