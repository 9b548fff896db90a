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

class ContentUsageRepository(
    auth: AuthSessionManager,
    playback: PlaybackStore,
    reader: ReaderStore,
    articles: ArticlePositionStore,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * flatMapLatest cancels the previous owner's loads. WhileSubscribed(0, 0) stops sharing and
     * resets to empty once the last collector leaves.
     */
    val state: StateFlow<ContentUsageSnapshot> = auth.state
        .map { if (it.initialized) playback.ownerKey(it.ownerId) else null }
        .distinctUntilChanged()
        .flatMapLatest { owner ->
            if (owner == null) {
                // No owner before auth initializes.
                flowOf(ContentUsageSnapshot())
            } else {
                // Seeding after subscribing loads once without losing a change that arrives
                // meanwhile; conflate folds bursts into one reload.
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
                val mediaProgress = mediaChanges.map {
                    combineMediaUsage(
                        playback.exportPositions(owner),
                        reader.workProgress(owner),
                    )
                }
                // combine waits until both sides have loaded, so the empty snapshot shows first.
                // After any error the inner flow ends on an empty snapshot and stays there until
                // the owner key changes.
                combine(articleProgress, mediaProgress) { articles, media ->
                    ContentUsageSnapshot(articles, media)
                }
                    .onStart { emit(ContentUsageSnapshot()) }
                    .catch { emit(ContentUsageSnapshot()) }
            }
        }
        .stateIn(scope, SharingStarted.WhileSubscribed(0, 0), ContentUsageSnapshot())
}
