/*
 * Publishes live content-usage state for the signed-in owner: article progress plus per-work media
 * usage built from playback positions and reader progress. Owner changes from the auth session
 * cancel the previous owner's pipelines and start new ones. Article snapshots are re-read on every
 * article change, while media usage is re-read only when a playback or reader change names the
 * current owner.
 */
package ru.dorvolia.android.data.usage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.flow.stateIn
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.content.ArticlePositionStore
import ru.dorvolia.android.data.reading.ReaderStore
import ru.dorvolia.android.player.PlaybackStore
import org.json.JSONObject
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.player.FilePosition

class ContentUsageRepository(
    auth: AuthSessionManager,
    playback: PlaybackStore,
    reader: ReaderStore,
    articles: ArticlePositionStore,
) {
    /**
     * Runs the shared upstream on the IO dispatcher; a supervisor job keeps one failing child from
     * cancelling the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * WhileSubscribed(0, 0) stops upstream as soon as the last collector leaves and resets the
     * cached value to an empty snapshot, so a later collector triggers a fresh reload.
     */
    val state: StateFlow<ContentUsageSnapshot> = auth.state
        .map { if (it.initialized) playback.ownerKey(it.ownerId) else null }
        .distinctUntilChanged()
        .flatMapLatest { owner ->
            if (owner == null) {
                // An uninitialized session yields an empty snapshot.
                flowOf(ContentUsageSnapshot())
            } else {
                // The Unit emitted on subscription forces one read before any change arrives.
                // Conflate merges change bursts into a single re-read.
                val articleProgress = articles.changes
                    .onSubscription { emit(Unit) }
                    .conflate()
                    .map { articles.progressSnapshot() }
                // Only changes for the current owner trigger a reload of media progress.
                val mediaChanges = merge(
                    playback.changes,
                    playback.remoteChanges,
                    reader.changes,
                    reader.remoteChanges,
                )
                    .filter { it == owner }
                    .onStart { emit(owner) }
                    .conflate()
                // Each signal re-exports both stores in full.
                val mediaProgress = mediaChanges.map {
                    combineMediaUsage(
                        playback.exportPositions(owner),
                        reader.workProgress(owner),
                    )
                }
                // Combine waits for both sides to emit, so onStart fills the gap with an empty
                // snapshot. On failure, catch emits an empty snapshot and this owner's flow ends.
                combine(articleProgress, mediaProgress) { articles, media ->
                    ContentUsageSnapshot(articles, media)
                }
                    .onStart { emit(ContentUsageSnapshot()) }
                    .catch { emit(ContentUsageSnapshot()) }
            }
        }
        .stateIn(scope, SharingStarted.WhileSubscribed(0, 0), ContentUsageSnapshot())
}

internal fun combineMediaUsage(
    files: JSONObject,
    books: Map<Long, ReaderProgress>,
): Map<Long, MediaUsage> {
    val result = mutableMapOf<Long, MediaUsage>()
    val keys = files.keys()
    while (keys.hasNext()) {
        // Entries that are not JSON objects are skipped.
        val position = files.optJSONObject(keys.next())?.let { FilePosition.fromJson(it) } ?: continue
        if (position.kind !in setOf("audio", "video") || !(position.wasStarted || position.time > 0)) {
            continue
        }
        val workId = position.workId.toLongOrNull() ?: continue
        result.addUsage(
            key = workId,
            usage = MediaUsage(position.kind, position.updatedAt, position.time),
        )
    }
    for ((workId, progress) in books) {
        // Example: chapterIndex 2, chapterFraction 0.5, totalChapters 5 gives 2.5 / 5 = 0.5. A
        // zero chapter count divides by 1 instead.
        val fraction = ((progress.chapterIndex + progress.chapterFraction) / progress.totalChapters
            .coerceAtLeast(1)).coerceIn(0f, 1f)
        if (fraction > 0f || progress.paragraphIndex > 0 || progress.characterOffset > 0) {
            result.addUsage(
                key = workId,
                usage = MediaUsage(
                    kind = "book",
                    updatedAt = progress.updatedAt,
                    fraction = fraction,
                ),
            )
        }
    }
    return result
}

private fun MutableMap<Long, MediaUsage>.addUsage(key: Long, usage: MediaUsage) {
    // Non-positive ids are dropped. Ties replace the stored value, and books run after files, so a
    // book with an equal updatedAt replaces a file entry.
    if (key > 0 && usage.updatedAt >= (this[key]?.updatedAt ?: -1L)) {
        this[key] = usage
    }
}
