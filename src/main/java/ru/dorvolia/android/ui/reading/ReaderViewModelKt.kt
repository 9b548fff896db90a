package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderProgress

/**
 * The timestamp only ever grows, even when restore is false; only a restore may replace the
 * position with the newer one.
 */
fun ReaderUiState.withReceivedPosition(value: ReaderProgress?, restore: Boolean) = copy(
    position = if (restore) latestReaderPosition(value, position) else position,
    positionTimestamp = maxOf(positionTimestamp, value?.updatedAt ?: 0L, position?.updatedAt ?: 0L)
)

fun latestReaderPosition(vararg positions: ReaderProgress?): ReaderProgress? = positions
    .filterNotNull()
    .maxByOrNull(ReaderProgress::updatedAt)
