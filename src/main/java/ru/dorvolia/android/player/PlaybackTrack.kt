/*
 * Represents one audio or video file of a work and converts it to and from a Media3 MediaItem and
 * a JSONObject. toMediaItem puts the fields that MediaMetadata has no slot for into an extras
 * Bundle, and fromMediaItem reads them back. toJson and fromJson round-trip every field.
 * isPlayable checks whether the track can be handed to the player.
 */
package ru.dorvolia.android.player

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import org.json.JSONObject
import java.net.URI

data class PlaybackTrack(
    val id: String,
    val fileId: Long,
    val kind: String,
    val title: String,
    val url: String,
    val workId: String,
    val workTitle: String,
    val artist: String?,
    val cover: String?,
    val durationSeconds: Long,
    val downloadUrl: String? = null,
    val foreignAgentNotice: String? = null,
) {
    val isVideo: Boolean get() = kind == "video"

    val isPlayable: Boolean get() =
        runCatching {
            val parsed = URI(url)
            fileId > 0 && kind in setOf("audio", "video") && parsed.scheme in setOf("https", "http") && !parsed.host.isNullOrBlank() && parsed.userInfo == null
        }.getOrDefault(false)

    /**
     * playUri may differ from url. The url is kept in the extras as sourceUrl, so fromMediaItem
     * restores it rather than the address that was actually played.
     */
    fun toMediaItem(playUri: String = url): MediaItem {
        val extras = Bundle().apply {
            putLong("fileId", fileId)
            putString("kind", kind)
            putString("workId", workId)
            putLong("durationSeconds", durationSeconds)
            putString("sourceUrl", url)
            putString("downloadUrl", downloadUrl)
            putString("foreignAgentNotice", foreignAgentNotice)
        }
        return MediaItem.Builder()
            .setMediaId(id)
            .setUri(playUri)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(workTitle)
                    .setArtworkUri(cover?.let(Uri::parse))
                    .setExtras(extras)
                    .build(),
            )
            .build()
    }

    /**
     * org.json's put removes the key when the value is null, so null optional fields are absent
     * from the output and read back as null by fromJson.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("fileId", fileId)
        .put("kind", kind)
        .put("title", title)
        .put("url", url)
        .put("workId", workId)
        .put("workTitle", workTitle)
        .put("artist", artist)
        .put("cover", cover)
        .put("durationSeconds", durationSeconds)
        .put("downloadUrl", downloadUrl)
        .put("foreignAgentNotice", foreignAgentNotice)

    companion object {
        fun fromMediaItem(item: MediaItem): PlaybackTrack? {
            val metadata = item.mediaMetadata
            // Only items carrying extras are accepted, which in practice means items built by
            // toMediaItem.
            val extras = metadata.extras ?: return null
            // The stored sourceUrl takes precedence over the played URI, which is only a fallback.
            val sourceUrl = extras.getString("sourceUrl") ?: item.localConfiguration?.uri?.toString() ?: return null
            return PlaybackTrack(
                id = item.mediaId,
                fileId = extras.getLong("fileId"),
                kind = extras.getString("kind") ?: return null,
                title = metadata.title?.toString() ?: "Файл",
                url = sourceUrl,
                workId = extras.getString("workId") ?: return null,
                workTitle = metadata.albumTitle?.toString() ?: "Произведение",
                artist = metadata.artist?.toString(),
                cover = metadata.artworkUri?.toString(),
                durationSeconds = extras.getLong("durationSeconds"),
                downloadUrl = extras.getString("downloadUrl"),
                foreignAgentNotice = extras.getString("foreignAgentNotice"),
            )
        }

        // A missing required key makes getString or getLong throw, and the whole result becomes
        // null.
        fun fromJson(json: JSONObject): PlaybackTrack? = runCatching {
            PlaybackTrack(
                id = json.getString("id"),
                fileId = json.getLong("fileId"),
                kind = json.getString("kind"),
                title = json.getString("title"),
                url = json.getString("url"),
                workId = json.getString("workId"),
                workTitle = json.getString("workTitle"),
                artist = json.optString("artist").takeIf { it.isNotBlank() && it != "null" },
                cover = json.optString("cover").takeIf { it.isNotBlank() && it != "null" },
                durationSeconds = json.optLong("durationSeconds").coerceAtLeast(0),
                downloadUrl = json.optString("downloadUrl").takeIf { it.isNotBlank() && it != "null" },
                foreignAgentNotice = json.optString("foreignAgentNotice").takeIf { it.isNotBlank() && it != "null" },
            )
        }.getOrNull()
    }
}
