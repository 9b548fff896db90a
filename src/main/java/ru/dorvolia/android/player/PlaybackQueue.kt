/*
 * Holds a playback queue (tracks, current index, speed, repeat mode, shuffle) and converts it to
 * and from org.json objects. fromJson is the only path that validates input: it drops unusable
 * tracks and clamps the numeric settings, so a queue rebuilt from stored JSON comes back in range.
 */
package ru.dorvolia.android.player

import org.json.JSONArray
import org.json.JSONObject

data class PlaybackQueue(
    val id: String,
    val title: String,
    val tracks: List<PlaybackTrack>,
    val index: Int,
    val speed: Float = 1f,
    val repeatMode: Int = 0,
    val shuffle: Boolean = false
) {
    /**
     * With includeTracks false the output has no "tracks" key, and fromJson rejects such an
     * object.
     */
    fun toJson(includeTracks: Boolean = true): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("index", index)
        .put("speed", speed)
        .put("repeatMode", repeatMode)
        .put("shuffle", shuffle)
        .apply {
            if (includeTracks) {
                put("tracks", JSONArray().apply { tracks.forEach { put(it.toJson()) } })
            }
        }

    companion object {
        fun fromJson(json: JSONObject): PlaybackQueue? {
            try {
                val array = json.getJSONArray("tracks")
                // Entries that are not objects, fail PlaybackTrack.fromJson or are not playable
                // are dropped instead of failing the whole queue.
                val tracks = (0 until array.length())
                    .map { i -> array.optJSONObject(i)?.let { PlaybackTrack.fromJson(it) } }
                    .filterNotNull()
                    .filter(PlaybackTrack::isPlayable)
                if (tracks.isEmpty()) return null
                // Clamping example: index 7 over 3 tracks becomes 2, speed 3.0 becomes 2.0 and
                // 0.25 becomes 0.5, and a repeatMode outside 0..2 moves to the nearest end.
                return PlaybackQueue(
                    id = json.getString("id"),
                    title = json.getString("title"),
                    tracks = tracks,
                    index = json.optInt("index").coerceIn(0, tracks.lastIndex),
                    speed = json.optDouble("speed", 1.0).toFloat().coerceIn(0.5f, 2f),
                    repeatMode = json.optInt("repeatMode").coerceIn(0, 2),
                    shuffle = json.optBoolean("shuffle")
                )
            } catch (e: Exception) {
                // A missing tracks array, id or title throws from the getters and ends here as
                // null.
                return null
            }
        }
    }
}
