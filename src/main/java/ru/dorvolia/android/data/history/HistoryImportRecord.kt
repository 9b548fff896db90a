/*
 * Holds an owner together with a mark time that defaults to the current clock.
 */
package ru.dorvolia.android.data.history

data class HistoryImportRecord(
    val owner: String,
    val markedAt: Long = System.currentTimeMillis(),
)
