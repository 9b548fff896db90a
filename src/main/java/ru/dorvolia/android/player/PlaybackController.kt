/*
 * Connects to the media session of PlaybackService through a MediaController, sends playback
 * commands to it and mirrors its state into a StateFlow for the UI. Every command first awaits
 * connect(), which gets a controller from PlaybackConnection, attaches listeners once and applies
 * any pending close. The command then acts on the controller and calls publish() to rebuild the
 * state snapshot. The controller, ticker, reconnect job and close flag are shared fields, all
 * touched on the main dispatcher. Queues, positions and speeds are stored per owner key, derived
 * from the auth state once it is initialized.
 */
package ru.dorvolia.android.player

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.util.concurrent.CancellationException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import ru.dorvolia.analytics.DiagnosticOperation
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.ui.error.AppErrorBus

class PlaybackController(
    context: Context,
    private val auth: AuthSessionManager,
    private val store: PlaybackStore,
    private val errors: AppErrorBus,
) {
    private val appContext = context.applicationContext
    /**
     * Main.immediate keeps every change to the shared fields on the main thread. SupervisorJob
     * keeps one failed command from cancelling the init collectors or other commands.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(PlaybackUiState())
    val state: StateFlow<PlaybackUiState> = mutableState.asStateFlow()
    /**
     * Set only by connect() and cleared only by onDisconnected, so it always refers to the
     * controller whose listeners are attached.
     */
    private var controller: MediaController? = null
    /** The connected session controller, for views that render video; null until connected. */
    val player: Player? get() = controller
    /**
     * Publishes once a second, but only while the player is playing and the state has at least one
     * collector.
     */
    private var ticker: Job? = null
    private var reconnecting: Job? = null
    /**
     * Set by close(). When no connected controller exists yet, the next successful connect() stops
     * and clears it instead.
     */
    private var closePending = false

    private val tracksCache = PlaybackTrackCache()
    /**
     * The controller's isConnected decides whether PlaybackConnection may hand out the controller
     * it holds.
     */
    private val connection = PlaybackConnection(
        create = { createController() },
        valid = { it.isConnected },
        release = { it.release() },
    )

    init {
        // Connects eagerly, so the first command usually finds a controller ready.
        scope.launch { connect() }
        // Starts the ticker when a collector appears and stops it when none remain, even if the
        // player state has not changed.
        scope.launch { mutableState.subscriptionCount.collect { updateTicker() } }
    }

    /**
     * Turns the asynchronous controller future into a suspend call that can be cancelled without
     * leaking a controller.
     */
    private suspend fun createController(): MediaController =
        suspendCancellableCoroutine { continuation ->
            val executor = ContextCompat.getMainExecutor(appContext)
            val future = MediaController.Builder(
                appContext,
                SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java)),
            ).setListener(object : MediaController.Listener {
                override fun onDisconnected(media: MediaController) {
                    // A disconnect from an older, replaced controller is ignored.
                    if (controller !== media) return
                    controller = null
                    // Invalidating the connection makes the next connect() build a new controller
                    // instead of returning the dead one.
                    connection.invalidate(media)
                    mutableState.value = mutableState.value.copy(playing = false, buffering = false, player = null)
                    updateTicker()
                    reconnecting?.cancel()
                    // Only one reconnect is pending at a time. A new disconnect restarts the 500
                    // ms wait.
                    reconnecting = scope.launch {
                        delay(500)
                        connect()
                    }
                }
            }).buildAsync()
            // If the caller is cancelled before the future completes, release
            // the pending connection; a controller delivered after cancellation
            // is released as well.
            continuation.invokeOnCancellation {
                // releaseFuture releases the controller too if the future has already produced
                // one.
                executor.execute { MediaController.releaseFuture(future) }
            }
            future.addListener({
                try {
                    // The onCancellation handler releases a controller that arrives after the
                    // caller was cancelled, so it is not leaked.
                    continuation.resume(future.get()) { _, resource, _ ->
                        executor.execute { resource.release() }
                    }
                } catch (error: Exception) {
                    // If the coroutine was already cancelled, it must not be resumed a second
                    // time.
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }, executor)
        }

    /**
     * Returns the current controller or null. Every failure, including the 12-second timeout, is
     * reported to the user before returning null.
     */
    private suspend fun connect(): MediaController? {
        val media = try {
            withTimeoutOrNull(12_000) { connection.get() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errors.report("Не удалось подключить плеер. Повторите запуск материала.", error)
            return null
        } ?: run {
            errors.report("Не удалось подключить плеер. Повторите запуск материала.")
            return null
        }
        try {
            // The same controller is returned again on every command. Skipping here keeps
            // duplicate listeners from being attached.
            if (controller === media) return media
            controller = media
            if (closePending) {
                media.stop()
                media.clearMediaItems()
                closePending = false
            }
            media.addListener(object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) {
                    // Tracks are re-read only when the timeline or media metadata changes.
                    publish(
                        events.containsAny(
                            Player.EVENT_TIMELINE_CHANGED,
                            Player.EVENT_MEDIA_METADATA_CHANGED,
                        ),
                    )
                }
                override fun onPlayerError(error: PlaybackException) {
                    errors.report("Ошибка воспроизведения.", error, DiagnosticOperation.PLAYER)
                }
            })
            // The first publish for a new controller forces a fresh read of the tracks.
            publish(refreshTracks = true)
            return media
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errors.report("Не удалось подключить плеер. Повторите запуск материала.", error)
            return null
        }
    }

    private fun updateTicker() {
        val player = controller
        // For example, playing with two collectors starts the ticker, while pausing or losing all
        // collectors cancels it.
        if (player != null && player.isPlaying && mutableState.subscriptionCount.value > 0) {
            if (ticker?.isActive == true) return
            ticker = scope.launch { while (true) { delay(1_000); publish() } }
        } else {
            ticker?.cancel()
            ticker = null
        }
    }

    /**
     * Returns null if the index is out of range. A saved position is offered only if it restores
     * at 5,000 ms or later, so 4,999 ms gives null.
     */
    suspend fun resumeCandidate(queue: PlaybackQueue, index: Int): FilePosition? {
        return try {
            val track = queue.tracks.getOrNull(index) ?: return null
            // Waits until the auth state is initialized, so the owner key is built from the real
            // account.
            val account = auth.state.first { it.initialized }
            store.loadPosition(store.ownerKey(account.ownerId), track)
                ?.takeIf { it.restoreMillis >= 5_000 }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            errors.report("Не удалось проверить сохранённую позицию.", error)
            null
        }
    }

    suspend fun resumeQueueCandidate(queue: PlaybackQueue): QueueResumeCandidate? =
        try {
            val account = auth.state.first { it.initialized }
            val ownerKey = store.ownerKey(account.ownerId)
            // Tracks and the saved queue are loaded separately, and selectQueueResume decides
            // which one wins.
            selectQueueResume(
                queue = queue,
                positions = store.loadQueuePositions(ownerKey, queue.tracks),
                savedQueue = store.loadQueue(ownerKey),
            )
        } catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            errors.report("Не удалось проверить сохранённый плейлист.", error); null
        }

    suspend fun play(queue: PlaybackQueue, index: Int = 0, resume: Boolean = true): Boolean = withContext(Dispatchers.Main.immediate) {
        // Only playable tracks reach the player, so every index below refers to this filtered
        // list.
        val tracks = queue.tracks.filter(PlaybackTrack::isPlayable)
        if (tracks.isEmpty()) {
            errors.report("У материала нет файлов для воспроизведения.")
            return@withContext false
        }
        val player = connect() ?: return@withContext false
        try {
        // Maps the index from the full queue by track id. For example, with [A unplayable, B, C]
        // and index 2, C maps to position 1. An unplayable or missing selection falls back to 0.
        val position = queue.tracks.getOrNull(index)?.id
            ?.let { selected -> tracks.indexOfFirst { it.id == selected } }
            ?.takeIf { it >= 0 } ?: 0
        val account = auth.state.first { it.initialized }
        val owner = store.ownerKey(account.ownerId)
        // The account's saved speed for this owner wins over the queue's own speed.
        val resumeSpeed = (appContext as DorvoliaApplication).accountState.speed(owner) ?: queue.speed
        val normalizedQueue = queue.copy(tracks = tracks, index = position, speed = resumeSpeed)
        val resumeMs = if (resume) store.loadPosition(owner, tracks[position])?.restoreMillis ?: 0L else 0L
        // Persist the queue that is actually started.
        store.replaceQueue(owner, normalizedQueue)
        val offline = (appContext as DorvoliaApplication).offlineStore
        // A downloaded local copy is used when one exists; otherwise the track URL is used.
        player.setMediaItems(tracks.map { track -> track.toMediaItem(offline.localUri(track) ?: track.url) }, position, resumeMs)
        player.setPlaybackSpeed(resumeSpeed)
        player.prepare(); player.play()
        publish(); true } catch (error: CancellationException) { throw error } catch (error: Exception) {
            errors.report("Не удалось начать воспроизведение.", error); false }
    }

    /**
     * Pauses if playing. Otherwise it prepares first, so playback can also restart after an error
     * or a stop.
     */
    fun togglePlay() = safely { it.takeIf(Player::isPlaying)?.pause() ?: run { it.prepare(); it.play() } }
    fun pause() = safely { it.pause() }
    fun next() = safely { if (it.hasNextMediaItem()) it.seekToNextMediaItem() }
    fun previous() = safely {
        when {
            // Past 5 seconds, the first press restarts the current track and a second press goes
            // back a track.
            it.currentPosition > 5_000 -> it.seekTo(0)
            it.hasPreviousMediaItem() -> it.seekToPreviousMediaItem()
        }
    }
    // Moves to the previous track regardless of the current position.
    fun previousTrack() = safely { if (it.hasPreviousMediaItem()) it.seekToPreviousMediaItem() }
    fun seekTo(positionMs: Long) = safely { it.seekTo(positionMs.coerceAtLeast(0)) }
    fun skipBy(deltaMs: Long) = safely { it.seekTo((it.currentPosition + deltaMs).coerceAtLeast(0)) }
    fun seekToTrack(index: Int) = safely { if (index in 0 until it.mediaItemCount) it.seekTo(index, 0) }
    /**
     * For example, 3.0 becomes 2.0 and 0.25 becomes 0.5.
     */
    fun setSpeed(speed: Float) = safely { it.setPlaybackSpeed(speed.coerceIn(.5f, 2f)) }
    /**
     * Cycles the repeat mode from OFF to ALL to ONE and back to OFF.
     */
    fun toggleRepeat() = safely { it.repeatMode = when(it.repeatMode){Player.REPEAT_MODE_OFF->Player.REPEAT_MODE_ALL;Player.REPEAT_MODE_ALL->Player.REPEAT_MODE_ONE;else->Player.REPEAT_MODE_OFF} }
    fun toggleShuffle() = safely { it.shuffleModeEnabled = !it.shuffleModeEnabled }
    fun retry() = safely { it.prepare(); it.play() }
    fun close() {
        // If the controller isn't connected yet, the stop is applied once it connects.
        reconnecting?.cancel(); closePending = true; controller?.takeIf { it.isConnected }?.let {
            try { it.stop(); it.clearMediaItems(); closePending = false; publish() }
            catch (error: Exception) { errors.report("Не удалось остановить плеер.", error) }
        }
        // With no controller there is nothing to publish, so the UI is reset to the empty state
        // directly.
        if (controller == null) mutableState.value = PlaybackUiState()
        scope.launch {
        try {
            // Reads the current auth value without waiting for initialization, unlike the resume
            // lookups.
            val owner = store.ownerKey(auth.state.value.ownerId)
            store.clearQueue(owner)
        } catch (error: Exception) { errors.report("Не удалось закрыть сохранённый плейлист.", error) }
        }
    }

    /**
     * Returns at once. The action runs later, after connect(), and a failed connection silently
     * drops it, since connect() has already reported the error.
     */
    private fun safely(action: (MediaController) -> Unit) {
        scope.launch {
            val player = connect() ?: return@launch
            try { action(player); publish() }
            catch (error: Exception) { errors.report("Не удалось выполнить действие плеера.", error) }
        }
    }

    /**
     * Does nothing without a controller, so the last published state remains until a controller
     * exists.
     */
    private fun publish(refreshTracks: Boolean = false) {
        val player = controller ?: return
        // Failures while reading the controller state are ignored.
        try {
            val tracks = tracksCache.read(player, refreshTracks)
        mutableState.value = PlaybackUiState(
            tracks = tracks,
            index = player.currentMediaItemIndex.coerceIn(0, (tracks.size - 1).coerceAtLeast(0)),
            playing = player.isPlaying,
            buffering = player.playbackState == Player.STATE_BUFFERING,
            positionMs = player.currentPosition.coerceAtLeast(0),
            durationMs = player.duration.takeIf { it != C.TIME_UNSET && it > 0 } ?: 0,
            speed = player.playbackParameters.speed,
            repeatMode = player.repeatMode,
            shuffle = player.shuffleModeEnabled,
            player = player,
        )
        // Re-evaluated after every snapshot, so a change in the playing flag starts or stops the
        // ticker.
        updateTicker()
        } catch (error: Exception) {
        }
    }
}
