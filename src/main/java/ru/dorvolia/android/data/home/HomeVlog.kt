/*
 * Turns vlog JSON into playable episodes and builds a playback queue from them.
 * parseHomeVlogEpisode requires a positive fileId and workId plus non-blank title and src, and
 * fixes the work title and artist to constants. vlogPlaybackQueue then keeps only episodes with
 * the selected episode's work id and starts at its position.
 */
package ru.dorvolia.android.data.home

import org.json.JSONObject

import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackTrack

private const val JIZN_PREDANIYA_TITLE = "Жизнь Предания"
private const val VLOG_AUTHOR_NAME = "Иван Петров"

/** Parses a vlog episode; returns null when a required field is missing or the track is not playable. */
fun parseHomeVlogEpisode(json: JSONObject): HomeVlogEpisode? {
    val fileId = json.optLong("fileId").takeIf { it > 0 } ?: return null
    val workId = json.optLong("workId").takeIf { it > 0 } ?: return null
    // The track id is "video:<fileId>", so fileId 17 gives "video:17". durationSeconds stays 0,
    // and a track whose isPlayable is false makes the episode null.
    val track = PlaybackTrack(
        id = "video:$fileId",
        fileId = fileId,
        kind = "video",
        title = json.optionalText("title") ?: return null,
        url = json.optionalText("src") ?: return null,
        workId = workId.toString(),
        workTitle = JIZN_PREDANIYA_TITLE,
        artist = VLOG_AUTHOR_NAME,
        cover = json.optionalText("posterUrl"),
        durationSeconds = 0,
        foreignAgentNotice = json.optionalText("foreignAgentNotice"),
    ).takeIf { it.isPlayable } ?: return null
    return HomeVlogEpisode(
        track = track,
        dateLabel = json.optionalText("dateLabel"),
        duration = json.optionalText("duration"),
    )
}

/**
 * Only JSON strings count: numbers or objects give null, and whitespace-only text trims to empty
 * and becomes null.
 */
private fun JSONObject.optionalText(key: String): String? =
    (opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() }

/** Queue of the episodes sharing the selected episode's work, started at the selected one. */
fun vlogPlaybackQueue(
    episodes: List<HomeVlogEpisode>,
    selected: HomeVlogEpisode,
): PlaybackQueue? {
    val tracks = episodes
        .filter { it.track.workId == selected.track.workId }
        .map(HomeVlogEpisode::track)
    // Matching is by fileId within the filtered list; if the selected episode is not among
    // episodes, no queue is returned.
    val startIndex = tracks.indexOfFirst { it.fileId == selected.track.fileId }
    if (startIndex < 0) return null
    return PlaybackQueue(
        id = "vlog:${selected.track.workId}:latest",
        title = "Жизнь Предания",
        tracks = tracks,
        index = startIndex,
    )
}
