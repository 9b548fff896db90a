package ru.dorvolia.android.data.home

import ru.dorvolia.android.player.PlaybackTrack

/** A vlog episode for the home screen: its playback track with date and duration labels. */
data class HomeVlogEpisode(
    val track: PlaybackTrack,
    val dateLabel: String?,
    val duration: String?,
)
