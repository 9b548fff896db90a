/*
 * Writes a LegacyMediaPreview into the history, playback and offline stores for one owner, and
 * sums the change counts those stores report. History goes first, then positions, then cached
 * downloads, and the queue last.
 */
package ru.dorvolia.android.data.library

import android.content.Context
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import ru.dorvolia.android.data.history.HistoryStore
import ru.dorvolia.android.data.offline.OfflineStore
import ru.dorvolia.android.player.PlaybackStore

class LegacyMediaTransfer(
    private val context: Context,
    private val playback: PlaybackStore,
    private val history: HistoryStore,
    private val offline: OfflineStore,
) {
    suspend fun apply(owner: String, data: LegacyMediaPreview): Int {
        var changed = 0
        if (data.history.isNotEmpty()) changed += history.importDorvoliaHistory(owner, data.history)
        // queue.index must be a valid track index, or this throws; for example, index 2 selects
        // the third track's fileId.
        val focusedId = data.queue?.let { it.tracks[it.index].fileId }
        if (data.positions.isNotEmpty()) {
            changed += playback.importLegacyAudio(owner, data.positions, null, focusedId)
        }
        if (data.downloads.isNotEmpty()) {
            LegacyDownloadCache(context, coroutineContext).use { cache ->
                for (work in data.downloads) {
                    coroutineContext.ensureActive()
                    // Tracks the cache cannot supply are dropped, and a work with none left is
                    // skipped.
                    val audios = work.tracks.mapNotNull(cache::audio)
                    if (audios.isEmpty()) continue
                    val page = work.copy(tracks = audios.map { it.track }).offlinePage()
                    for (audio in audios) {
                        // A track counts only when the store returns true; the lambda passes the
                        // store's argument on to cache.copy.
                        if (offline.importLegacyAudio(page, audio.track, audio.bytes) { cache.copy(audio, it) }) changed++
                    }
                }
            }
        }
        // The queue is imported together with the position of its current track only.
        data.queue?.let { queue ->
            changed += playback.importLegacyAudio(
                owner,
                data.positions.filterKeys { it == focusedId },
                queue,
            )
        }
        return changed
    }
}
