/*
 * Pairs a reading progress value with the owner it belongs to.
 */
package ru.dorvolia.android.data.reading

data class ReaderPositionRecord(
    val owner: String,
    val value: ReaderProgress,
)
