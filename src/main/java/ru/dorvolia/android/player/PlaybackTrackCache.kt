/*
 * Caches the tracks decoded from a player's queue and reuses them until the player reports a
 * different Timeline instance or refresh is requested.
 */
package ru.dorvolia.android.player

import androidx.media3.common.Player
import androidx.media3.common.Timeline

class PlaybackTrackCache {
    private var timeline: Timeline? = null
    private var tracks: List<PlaybackTrack> = emptyList()

    fun read(player: Player, refresh: Boolean = false): List<PlaybackTrack> {
        val currentTimeline = player.currentTimeline
        // Rebuild only when the player hands out a different timeline instance
        if (refresh || timeline !== currentTimeline) {
            tracks = buildList {
                for (index in 0 until player.mediaItemCount) {
                    // Items that fromMediaItem rejects are skipped, so list positions can drift
                    // from player indices.
                    add(PlaybackTrack.fromMediaItem(player.getMediaItemAt(index)) ?: continue)
                }
            }
            timeline = currentTimeline
        }
        return tracks
    }
}
