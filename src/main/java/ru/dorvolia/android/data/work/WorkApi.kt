package ru.dorvolia.android.data.work

import org.json.JSONObject
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackTrack

fun WorkPage.playbackFile(fileId: Long, kind: String): Pair<PlaybackQueue, Int>? {
    val queue = when (kind) {
        "audio" -> audio
        "video" -> video
        else -> null
    } ?: return null
    // Null if the kind is neither audio nor video, or if no track has this fileId.
    return queue.tracks.indexOfFirst { it.fileId == fileId }
        .takeIf { it >= 0 }
        ?.let { queue to it }
}

private fun JSONObject.queue(
    kind: String,
    workId: String,
    workTitle: String,
    fallbackForeignAgentNotice: String,
): PlaybackQueue? {
    val array = optJSONArray("tracks") ?: return null
    val tracks = buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // Items without a positive fileId or a src are skipped.
            val fileId = item.optLong("fileId").takeIf { it > 0 } ?: continue
            val src = item.optional("src") ?: continue
            val title = item.optional("title") ?: "Файл $fileId"
            val track = PlaybackTrack(
                id = item.optional("id") ?: "$kind:$fileId",
                fileId = fileId,
                kind = kind,
                title = title,
                src = src,
                workId = workId,
                workTitle = workTitle,
                authorName = item.optional("artist"),
                coverSrc = item.optional("cover"),
                durationSeconds = item.optLong("durationSeconds"),
                downloadUrl = item.optional("downloadUrl"),
                foreignAgentNotice = item.optional("foreignAgentNotice") ?: fallbackForeignAgentNotice,
            )
            if (track.isPlayable) add(track)
        }
    }
    // No playable tracks gives null, never an empty queue.
    if (tracks.isEmpty()) return null
    return PlaybackQueue(
        id = optional("id") ?: "work:$workId:$kind",
        title = optional("title") ?: workTitle,
        tracks = tracks,
        // start from the first track
        0,
    )
}

private fun JSONObject.optional(key: String): String? =
    optString(key).trim().takeUnless { isNull(key) || it.isEmpty() || it == "null" }
