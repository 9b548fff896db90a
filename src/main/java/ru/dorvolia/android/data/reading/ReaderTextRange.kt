/*
 * Pairs a segment string and paragraph index with start and end offsets.
 */
package ru.dorvolia.android.data.reading

data class ReaderTextRange(
    val segment: String,
    val paragraph: Int,
    val start: Int,
    val end: Int,
)
