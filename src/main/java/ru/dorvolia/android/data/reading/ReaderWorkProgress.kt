/*
 * Pairs a ReaderProgress value with the numeric work id it is stored under.
 */
package ru.dorvolia.android.data.reading

data class ReaderWorkProgress(
    val workId: Long,
    val value: ReaderProgress,
)
