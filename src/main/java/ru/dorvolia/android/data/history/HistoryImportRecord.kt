package ru.dorvolia.android.data.history

internal data class HistoryImportRecord(
    val owner: String,
    val markedAt: Long = System.currentTimeMillis(),
)
