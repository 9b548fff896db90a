/*
 * Runs the background audio player behind a media session and keeps each account's queue and
 * per-file positions in PlaybackStore. Player events flow through one listener, which restores a
 * saved position when playback moves to the next file, saves the final position of the file being
 * left, records history and persists the current queue. A coroutine that watches the signed-in
 * account saves the previous owner's queue, clears the player and restores the new owner's saved
 * queue when the player is empty. Most listener logic depends on several shared flags (owner,
 * restoredOnPause, restoringQueue, restoringTrackId, restoreGeneration), all updated on the main
 * thread. While playing, a ticker persists every five seconds, and on destroy a final snapshot is
 * attempted for up to 700 ms before release.
 */
package ru.dorvolia.android.player

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ShuffleOrder
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.PlaybackAnalytics
import ru.dorvolia.android.data.history.HistoryEntry

class PlaybackService : MediaSessionService() {
    /**
     * Main.immediate keeps every player call and flag update on the main thread, and SupervisorJob
     * stops one failing child from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSession
    private lateinit var store: PlaybackStore
    private var owner = "guest"
    private var ownerInitialized = false
    /**
     * True while a restored queue sits paused and untouched; while set, neither position samples
     * nor the owner-switch snapshot are written.
     */
    private var restoredOnPause = false
    /**
     * Set only around the synchronous setMediaItems block in restoreQueue, so callbacks fired from
     * inside it are not treated as user actions.
     */
    private var restoringQueue = false
    /**
     * Id of the item whose saved position is still being loaded; that item's position is not
     * sampled until the load finishes.
     */
    private var restoringTrackId: String? = null
    private var positionRestore: Job? = null
    /**
     * Bumped on every item transition, so an older pending restore can tell it has been
     * superseded.
     */
    private var restoreGeneration = 0L
    private var lastHistoryKey: String? = null
    private var lastHistoryAt = 0L
    private val tracksCache = PlaybackTrackCache()
    /**
     * Analytics only counts events once the owner is known and no queue or position restore is
     * pending.
     */
    private val analytics = PlaybackAnalytics { ownerInitialized && !restoringQueue && restoringTrackId == null }
    private var saveTicker: Job? = null

    override fun onCreate() {
        super.onCreate()
        val app = application as DorvoliaApplication
        store = app.playbackStore
        player = ExoPlayer.Builder(this).build().apply {
            setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true)
            setHandleAudioBecomingNoisy(true)
            addListener(analytics)
            addListener(object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    // Cancelling the previous job plus the generation check means only the latest
                    // transition can seek or clear restoringTrackId.
                    val generation = ++restoreGeneration
                    positionRestore?.cancel()
                    // A playlist replaced outside restoreQueue is a queue the user built, so it no
                    // longer counts as restored-and-untouched.
                    if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED && !restoringQueue && mediaItem != null) restoredOnPause = false
                    // Playlist changes skip the per-file restore because restoreQueue passes the
                    // start position to setMediaItems itself.
                    if (!ownerInitialized || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                        restoringTrackId = null
                        return
                    }
                    val track = mediaItem?.let(PlaybackTrack::fromMediaItem) ?: return
                    val capturedOwner = owner
                    val epoch = store.queueEpoch(capturedOwner)
                    restoringTrackId = track.id
                    positionRestore = scope.launch {
                        try {
                            val saved = store.loadPosition(capturedOwner, track)
                            // Every fact is re-checked after the suspend load, because the owner,
                            // queue epoch or current item may have changed in the meantime.
                            val shouldRestore = generation == restoreGeneration &&
                                owner == capturedOwner &&
                                store.queueEpoch(capturedOwner) == epoch &&
                                player.currentMediaItem?.mediaId == track.id &&
                                restoringTrackId == track.id
                            // With resumeAutoAdvance off, or no saved position, the value is 0 and
                            // no seek happens.
                            val restoreMillis = if (app.settings.state.value.resumeAutoAdvance && saved != null) saved.restoreMillis else 0L
                            if (shouldRestore && restoreMillis > 0L) player.seekTo(restoreMillis)
                        } catch (error: Exception) {
                            // Cancellation comes from a newer transition and must propagate rather
                            // than be reported as an error.
                            if (error is kotlinx.coroutines.CancellationException) throw error
                            app.errors.report("Не удалось восстановить позицию следующего файла.")
                        } finally {
                            // Only the restore still current clears the marker and persists;
                            // persisting earlier would record the pre-seek position.
                            if (generation == restoreGeneration && restoringTrackId == track.id) {
                                restoringTrackId = null
                                persistCurrent()
                            }
                        }
                    }
                }

                override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                    // A user seek outside restoreQueue ends the untouched state.
                    if (reason == Player.DISCONTINUITY_REASON_SEEK && !restoringQueue) restoredOnPause = false
                    // The item being left gets its final position saved, unless the restored queue
                    // has not been touched yet or that item's position restore is still pending.
                    if (!ownerInitialized || restoredOnPause || oldPosition.mediaItemIndex == newPosition.mediaItemIndex) return
                    // An item still awaiting its restore is skipped, since its current position is
                    // not its real progress.
                    val track = oldPosition.mediaItem?.let(PlaybackTrack::fromMediaItem)?.takeIf { it.id != restoringTrackId } ?: return
                    val capturedOwner = owner
                    // The duration comes from track metadata, e.g. durationSeconds 240 gives
                    // 240000 ms; an auto transition marks the old file as finished.
                    app.savePlaybackPosition(
                        capturedOwner,
                        track,
                        FilePosition.capture(
                            track,
                            oldPosition.positionMs,
                            track.durationSeconds * 1_000L,
                            reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION,
                            nextPositionTimestamp(),
                        ),
                    )
                }

                override fun onEvents(player: Player, events: Player.Events) {
                    // Metadata changes force a cache refresh so currentQueue sees the new track
                    // data.
                    if (events.contains(Player.EVENT_MEDIA_METADATA_CHANGED)) tracksCache.read(player, true)
                    if (player.playWhenReady) restoredOnPause = false
                    if (events.contains(Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED) &&
                        player.shuffleModeEnabled &&
                        player.mediaItemCount > 1
                    ) {
                        // Each time shuffle is turned on, a fresh order is seeded from nanoTime; a
                        // queue of one item keeps its order.
                        this@PlaybackService.player.setShuffleOrder(
                            ShuffleOrder.DefaultShuffleOrder(player.mediaItemCount, System.nanoTime()),
                        )
                    }
                    // History is recorded when playback starts or moves on while playing,
                    // throttled per file in recordCurrentHistory.
                    if (events.containsAny(Player.EVENT_IS_PLAYING_CHANGED, Player.EVENT_MEDIA_ITEM_TRANSITION) && player.isPlaying) {
                        recordCurrentHistory(app)
                    }
                    if (events.containsAny(
                            Player.EVENT_MEDIA_ITEM_TRANSITION,
                            Player.EVENT_PLAYBACK_STATE_CHANGED,
                            Player.EVENT_PLAY_WHEN_READY_CHANGED,
                            Player.EVENT_PLAYBACK_PARAMETERS_CHANGED,
                            Player.EVENT_REPEAT_MODE_CHANGED,
                            Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED,
                            Player.EVENT_POSITION_DISCONTINUITY,
                        )
                    ) {
                        persistCurrent()
                    }
                    if (events.containsAny(
                            Player.EVENT_MEDIA_ITEM_TRANSITION,
                            Player.EVENT_POSITION_DISCONTINUITY,
                            Player.EVENT_PLAY_WHEN_READY_CHANGED,
                        )
                    ) app.positionSync.requestSoon()
                    // Re-evaluated after every event batch so the ticker starts and stops with
                    // isPlaying.
                    updateSaveTicker()
                }

                override fun onPlayerError(error: PlaybackException) {
                    app.errors.report("Не удалось воспроизвести файл. Проверьте соединение или выберите другой файл.")
                    persistCurrent()
                }
            })
        }
        // SINGLE_TOP reuses an existing MainActivity on top instead of stacking a new one.
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        session = MediaSession.Builder(this, player)
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
        scope.launch {
            // Only initialized auth states are used, mapped to a store owner key; repeated keys
            // are dropped, so this runs once per distinct owner.
            app.auth.state.filter { it.initialized }.map { store.ownerKey(it.ownerId) }.distinctUntilChanged().collect { nextOwner ->
                if (ownerInitialized && owner != nextOwner) {
                    try {
                        // The outgoing owner's queue is saved before the player is cleared; a
                        // failed save is reported and the switch still goes ahead.
                        saveSnapshot(owner)
                    } catch (error: Exception) {
                        if (error is kotlinx.coroutines.CancellationException) throw error
                        app.errors.report("Не удалось сохранить прежний плейлист.")
                    }
                    player.pause()
                    player.clearMediaItems()
                }
                owner = nextOwner
                ownerInitialized = true
                // A queue already in the player is kept; only an empty player triggers a restore.
                if (player.mediaItemCount == 0) restoreQueue(nextOwner)
                updateSaveTicker()
            }
        }
        scope.launch {
            // A legacy queue emitted for the current owner is loaded only if nothing is playing
            // yet.
            store.legacyQueues.collect { nextOwner ->
                if (ownerInitialized && owner == nextOwner && player.mediaItemCount == 0) restoreQueue(nextOwner)
            }
        }
    }

    private fun updateSaveTicker() {
        // No owner, an empty queue or a paused player stops the ticker.
        if (!ownerInitialized || player.mediaItemCount <= 0 || !player.isPlaying) {
            saveTicker?.cancel()
            saveTicker = null
            return
        }
        // An active ticker is left running, so repeated events do not start duplicate loops.
        if (saveTicker?.isActive == true) return
        saveTicker = scope.launch {
            while (true) {
                // While playing, the queue and position are persisted every 5 s in addition to
                // event-driven saves.
                delay(5_000)
                persistCurrent()
            }
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession = session

    private suspend fun restoreQueue(targetOwner: String) {
        try {
            val epoch = store.queueEpoch(targetOwner)
            val saved = store.loadQueue(targetOwner) ?: return
            // Loads the saved position of the file at the saved index, used as the start offset
            // below.
            val saved_ = store.loadPosition(targetOwner, saved.tracks[saved.index])
            // The owner or queue may have changed while loading
            if (player.mediaItemCount != 0 || owner != targetOwner || store.queueEpoch(targetOwner) != epoch) return
            val offlineStore = (application as DorvoliaApplication).offlineStore
            val items = saved.tracks.map { track -> track.toMediaItem(offlineStore.localUri(track) ?: track.url) }
            // Re-checked right before mutating, mirroring the epoch guard used in persistCurrent.
            if (player.mediaItemCount == 0 && owner == targetOwner && store.queueEpoch(targetOwner) == epoch) {
                // Both flags are set before setMediaItems because the listener reacts to the
                // transitions that call causes.
                restoredOnPause = true
                restoringQueue = true
                try {
                    player.setMediaItems(items, saved.index, saved_?.restoreMillis ?: 0L)
                    player.setPlaybackSpeed(saved.speed)
                    player.repeatMode = saved.repeatMode
                    player.shuffleModeEnabled = saved.shuffle
                    player.prepare()
                    // The restored queue is prepared but stays paused until the user presses play.
                    player.playWhenReady = false
                } finally {
                    // Cleared in finally so a throwing player call cannot leave the listener
                    // permanently suppressed.
                    restoringQueue = false
                }
            }
        } catch (error: Exception) {
            if (error is kotlinx.coroutines.CancellationException) throw error
            (application as DorvoliaApplication).errors.report("Не удалось восстановить плейлист.")
        }
    }

    private fun persistCurrent() {
        if (!ownerInitialized || player.mediaItemCount == 0) return
        val targetOwner = owner
        val epoch = store.queueEpoch(targetOwner)
        val queue = currentQueue() ?: return
        val activeTrack = queue.tracks[queue.index]
        // The queue is always saved, but the file position only when it is real progress: not a
        // paused restored queue and not an item still being restored.
        val positionSample = !restoredOnPause && restoringTrackId != activeTrack.id
        val position = FilePosition.capture(
            activeTrack,
            player.currentPosition.coerceAtLeast(0L),
            player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            player.playbackState == Player.STATE_ENDED,
            nextPositionTimestamp(),
        )
        val app = application as DorvoliaApplication
        app.savePlaybackQueue(targetOwner, queue, epoch, position.updatedAt, position.time, positionSample)
        if (positionSample) app.savePlaybackPosition(targetOwner, activeTrack, position)
    }

    private fun recordCurrentHistory(app: DorvoliaApplication) {
        if (!ownerInitialized) return
        val track = player.currentMediaItem?.let(PlaybackTrack::fromMediaItem) ?: return
        // Key combines owner and file identity; e.g. replaying the same file within 60 s of the
        // last entry adds nothing.
        val key = "$owner:${track.kind}:${track.workId}:${track.fileId}"
        val now = System.currentTimeMillis()
        if (lastHistoryKey == key && now - lastHistoryAt < 60_000L) return
        lastHistoryKey = key
        lastHistoryAt = now
        app.rememberPlaybackHistory(owner, HistoryEntry.track(track))
    }

    private suspend fun saveSnapshot(snapshotOwner: String) {
        // A restored queue the user has not touched is not written back over the stored copy.
        if (restoredOnPause) return
        val epoch = store.queueEpoch(snapshotOwner)
        val queue = currentQueue() ?: return
        val activeTrack = queue.tracks[queue.index]
        val position = FilePosition.capture(
            activeTrack,
            player.currentPosition,
            player.duration.takeIf { it != C.TIME_UNSET } ?: 0L,
            player.playbackState == Player.STATE_ENDED,
            nextPositionTimestamp(),
        )
        // Writes straight to the store and awaits it, unlike persistCurrent, so the caller can
        // finish the save before clearing or releasing the player.
        store.saveQueue(snapshotOwner, queue, epoch, position.updatedAt)
        store.savePosition(snapshotOwner, activeTrack, position)
        (application as DorvoliaApplication).accountState.recordQueue(
            snapshotOwner,
            queue,
            position.updatedAt,
            position.time,
        )
    }

    private fun nextPositionTimestamp(): Long {
        return store.nextCaptureClock()
    }

    private fun currentQueue(): PlaybackQueue? {
        val tracks = tracksCache.read(player)
        if (tracks.isEmpty()) return null
        // The player index is clamped to the cached list, e.g. index 5 with three cached tracks
        // gives 2.
        val index = player.currentMediaItemIndex.coerceIn(0, tracks.lastIndex)
        val first = tracks.first()
        // The queue id is derived from the first track's work and kind, with the first track's
        // work title.
        return PlaybackQueue("work:${first.workId}:${first.kind}", first.workTitle, tracks, index, player.playbackParameters.speed, player.repeatMode, player.shuffleModeEnabled)
    }

    override fun onDestroy() {
        analytics.close()
        // onDestroy blocks the main thread for at most 700 ms to save; a timeout or any exception
        // is ignored.
        if (ownerInitialized && player.mediaItemCount > 0) runBlocking {
            withTimeoutOrNull(700L) {
                try {
                    saveSnapshot(owner)
                } catch (error: Exception) {
                    // Saving on shutdown is best effort
                }
            }
        }
        // The session is released before the player it wraps, and the scope is cancelled last,
        // stopping the ticker and collectors.
        session.release()
        player.release()
        scope.cancel()
        super.onDestroy()
    }
}
