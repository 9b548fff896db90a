/*
 * Picks the single track whose http or https address points at the same path as a stored source
 * address.
 */
package ru.dorvolia.android.data.library

import java.net.URI
import ru.dorvolia.android.player.PlaybackTrack

object LegacyFileResolver {
    fun match(sourceUrl: String?, tracks: List<PlaybackTrack>): PlaybackTrack? {
        val source = address(sourceUrl) ?: return null
        // A path match is enough even when hosts differ; zero or several matching tracks give null
        // rather than a guess.
        return tracks.filter { track -> address(track.url)?.let { it == source || it.second == source.second } == true }.singleOrNull()
    }

    private fun address(raw: String?): Pair<String, String>? {
        if (raw == null) {
            return null
        }
        return try {
            val uri = URI(raw)
            if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrBlank() || uri.path.isNullOrBlank()) {
                null
            } else {
                uri.host.lowercase() to uri.path
            }
        } catch (_: Exception) {
            null
        }
    }
}
