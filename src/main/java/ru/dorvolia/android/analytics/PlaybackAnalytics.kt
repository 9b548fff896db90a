/*
 * Listens to a Media3 player and turns what it does into PLAYER_STATE sessions and PLAYER_ACTION
 * events. A session opens when a recognized track is playing and no session is open. Its
 * properties are kept in active and its track id in activeId. It closes as COMPLETE, STOP or PAUSE
 * when the item changes, playback stops being wanted or ends, or close is called. Speed, shuffle,
 * repeat and seek actions are sent only while canTrackAction returns true, and player errors go
 * out as diagnostics carrying the open session's properties.
 */
package ru.dorvolia.android.analytics

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsDiagnostic
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.DiagnosticOperation
import ru.dorvolia.android.player.PlaybackTrack

internal class PlaybackAnalytics(private val canTrackAction: () -> Boolean) : Player.Listener {
    /**
     * Always set and cleared together with active.
     */
    private var activeId: String? = null
    private var active: AnalyticsProperties? = null

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // Auto and repeat transitions mean the previous item played to its end, so the session
        // closes as COMPLETE at 100 percent; other reasons are left to onEvents.
        if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO ||
            reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
        ) {
            active?.let { properties ->
                AppTelemetry.track(
                    AnalyticsEvent.PLAYER_STATE,
                    properties.copy(
                        action = AnalyticsAction.COMPLETE,
                        progressPercent = 100,
                        listenedSeconds = null,
                    ),
                )
            }
            active = null
            activeId = null
        }
    }

    override fun onEvents(player: Player, events: Player.Events) {
        val track = player.currentMediaItem?.let(PlaybackTrack::fromMediaItem)
        // Closes the open session when the current track id differs from activeId (including no
        // track), play is no longer wanted, or playback has ended.
        if (active != null && (track?.id != activeId || !player.playWhenReady || player.playbackState == Player.STATE_ENDED)) {
            // Listened seconds come from the position only when the track is unchanged, e.g. 93500
            // ms gives 93; after a switch the position belongs to the new item, so it is null.
            AppTelemetry.track(
                AnalyticsEvent.PLAYER_STATE,
                active!!.copy(
                    action =
                        when {
                            // An ended state wins over a track change, and a track change wins
                            // over a pause.
                            player.playbackState == Player.STATE_ENDED -> AnalyticsAction.COMPLETE
                            track?.id != activeId -> AnalyticsAction.STOP
                            else -> AnalyticsAction.PAUSE
                        },
                    listenedSeconds = if (track?.id == activeId) player.currentPosition.coerceAtLeast(0) / 1_000 else null,
                ),
            )
            active = null
            activeId = null
        }
        // Runs after the close step, so a track change within one batch of events closes the old
        // session and opens the new one.
        if (active == null && player.isPlaying && track != null) {
            active = track.properties(player)
            activeId = track.id
            AppTelemetry.track(
                AnalyticsEvent.PLAYER_STATE,
                active!!.copy(action = AnalyticsAction.PLAY),
            )
        }
        // Only the action events below depend on canTrackAction; sessions above are tracked
        // regardless.
        if (!canTrackAction() || track == null) return
        val properties = track.properties(player)
        // Several of these flags can arrive in one batch, giving one event each; speed goes with
        // every action, enabled only with shuffle and repeat.
        listOf(
            Player.EVENT_PLAYBACK_PARAMETERS_CHANGED to AnalyticsAction.SPEED,
            Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED to AnalyticsAction.SHUFFLE,
            Player.EVENT_REPEAT_MODE_CHANGED to AnalyticsAction.REPEAT,
        ).forEach { (event, action) ->
            if (event !in events) return@forEach
            AppTelemetry.track(
                AnalyticsEvent.PLAYER_ACTION,
                properties.copy(
                    action = action,
                    speed = player.playbackParameters.speed,
                    enabled =
                        when (action) {
                            AnalyticsAction.SHUFFLE -> player.shuffleModeEnabled
                            AnalyticsAction.REPEAT -> player.repeatMode != Player.REPEAT_MODE_OFF
                            else -> null
                        },
                ),
            )
        }
    }

    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        // Only seeks are reported, with the new position in whole seconds.
        if (reason != Player.DISCONTINUITY_REASON_SEEK || !canTrackAction()) return
        // Uses the item at the new position, independent of the open session.
        val track = newPosition.mediaItem?.let(PlaybackTrack::fromMediaItem) ?: return
        AppTelemetry.track(
            AnalyticsEvent.PLAYER_ACTION,
            AnalyticsProperties(
                content = if (track.isVideo) AnalyticsContent.VIDEO else AnalyticsContent.AUDIO,
                action = AnalyticsAction.SEEK,
                contentId = track.fileId,
                workId = track.workId.toLongOrNull(),
                listenedSeconds = newPosition.positionMs.coerceAtLeast(0) / 1_000,
            ),
        )
    }

    override fun onPlayerError(error: PlaybackException) {
        // With no open session, the diagnostic carries empty properties.
        AppTelemetry.diagnostic(AnalyticsDiagnostic.capture(DiagnosticOperation.PLAYER, error, active ?: AnalyticsProperties()))
    }

    /**
     * Ends an open session as STOP without listened seconds; with no session it only clears state.
     */
    fun close() {
        active?.let {
            AppTelemetry.track(
                AnalyticsEvent.PLAYER_STATE,
                it.copy(action = AnalyticsAction.STOP, listenedSeconds = null),
            )
        }
        active = null
        activeId = null
    }

    /**
     * A workId that is not numeric becomes null; count is the number of media items in the player.
     */
    private fun PlaybackTrack.properties(player: Player) =
        AnalyticsProperties(
            content = if (isVideo) AnalyticsContent.VIDEO else AnalyticsContent.AUDIO,
            contentId = fileId,
            workId = workId.toLongOrNull(),
            listenedSeconds = player.currentPosition.coerceAtLeast(0) / 1_000,
            count = player.mediaItemCount,
        )
}
