/*
 * Bundles legacy media data for one import: positions keyed by Long id, an optional queue,
 * history, downloaded works and a skipped count, defaulting empty.
 */
package ru.dorvolia.android.data.library

import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackQueue

data class LegacyMediaPreview(
    val positions: Map<Long, FilePosition> = emptyMap(),
    val queue: PlaybackQueue? = null,
    val history: List<HistoryEntry> = emptyList(),
    val downloads: List<LegacyDownloadedWork> = emptyList(),
    val skipped: Int = 0,
)
