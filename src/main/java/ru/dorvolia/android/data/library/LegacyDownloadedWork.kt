/*
 * A legacy downloaded work with its cover and playable tracks.
 */
package ru.dorvolia.android.data.library

import ru.dorvolia.android.player.PlaybackTrack

data class LegacyDownloadedWork(
    val id: Long,
    val title: String,
    val cover: String?,
    val tracks: List<PlaybackTrack>,
)
