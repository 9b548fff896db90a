/*
 * Groups a playback track with a byte count and a list of files.
 */
package ru.dorvolia.android.data.library

import java.io.File
import ru.dorvolia.android.player.PlaybackTrack

data class LegacyCachedAudio(
    val track: PlaybackTrack,
    val bytes: Long,
    val parts: List<File>,
)
