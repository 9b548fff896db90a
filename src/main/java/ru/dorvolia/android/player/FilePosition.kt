/*
 * Holds one saved playback position, with time and duration in whole seconds. capture builds it
 * from player milliseconds. toJson and fromJson carry it through storage. forTrack fits a stored
 * value to the track about to play, and restoreMillis gives the seek target.
 */
package ru.dorvolia.android.player

import org.json.JSONObject

data class FilePosition(
    val time: Long,
    val duration: Long,
    val finished: Boolean,
    val wasStarted: Boolean,
    val updatedAt: Long,
    val workId: String,
    val kind: String,
) {
    /**
     * A finished position restarts at 0; otherwise seconds become milliseconds, e.g. time 90 gives
     * 90000, and a negative time gives 0.
     */
    val restoreMillis: Long get() = if (finished) 0L else time.coerceAtLeast(0L) * 1000L

    fun toJson(): JSONObject = JSONObject()
        .put("time", time)
        .put("duration", duration)
        .put("finished", finished)
        .put("wasStarted", wasStarted)
        .put("updatedAt", updatedAt)
        .put("workId", workId)
        .put("kind", kind)

    fun forTrack(track: PlaybackTrack): FilePosition? {
        // A blank workId or kind matches any track; a set one that differs rejects the position.
        if (workId.isNotBlank() && workId != track.workId) return null
        if (kind.isNotBlank() && kind != track.kind) return null
        val childDuration = duration.takeIf { it > 0L } ?: track.durationSeconds
        return copy(
            time = if (track.kind == "audio" && childDuration in 1..<900) 0L else time,
            workId = track.workId,
            kind = track.kind,
        )
    }

    companion object {
        fun capture(
            track: PlaybackTrack,
            positionMillis: Long,
            durationMillis: Long,
            finished: Boolean,
            now: Long = System.currentTimeMillis(),
        ): FilePosition {
            val durationSeconds = (durationMillis.takeIf { it > 0L } ?: track.durationSeconds * 1000L) / 1000L
            // Position is clamped into the duration, or left unbounded when no duration is known;
            // e.g. 125400 ms with 3600 s gives 125.
            val rawTime = (positionMillis / 1000L).coerceIn(0L, durationSeconds.takeIf { it > 0L } ?: Long.MAX_VALUE)
            return FilePosition(
                time = if (track.kind == "audio" && durationSeconds in 1..<900) 0L else rawTime,
                duration = durationSeconds,
                finished = finished,
                wasStarted = true,
                updatedAt = now,
                workId = track.workId,
                kind = track.kind,
            )
        }

        fun fromJson(json: JSONObject): FilePosition? = try {
            // getLong throws when time is missing or not numeric, so such JSON yields null.
            val time = json.getLong("time").coerceAtLeast(0L)
            FilePosition(
                time = time,
                duration = json.optLong("duration").coerceAtLeast(0L),
                finished = json.optBoolean("finished"),
                wasStarted = json.optBoolean("wasStarted", json.optDouble("time", 0.0) > 0.0 || json.optBoolean("finished")),
                updatedAt = json.optLong("updatedAt"),
                workId = json.optString("workId", "").takeIf { it != "null" }.orEmpty(),
                kind = json.optString("kind", "").takeIf { it != "null" }.orEmpty(),
            )
        } catch (_: Exception) {
            null
        }
    }
}
