/*
 * Decides where offline downloads live on disk and checks what arrived. Files sit in the app's
 * external "offline" directory. Each name is a hash of the asset key plus a vetted extension, and
 * file() resolves only plain names inside that directory. looksLikeHtml flags downloads that came
 * back as an HTML page, and isDownloadableUrl screens source URLs before download.
 */
@file:JvmName("OfflineFilesKt")

package ru.dorvolia.android.data.offline

import android.content.Context
import java.io.File
import java.net.URI
import java.security.MessageDigest

class OfflineFiles(
    private val app: Context,
) {
    /**
     * Null when external storage is unavailable; mkdirs creates the folder on first use and does
     * nothing if it already exists.
     */
    fun directory(): File? =
        app.getExternalFilesDir("offline")?.apply {
            mkdirs()
        }

    fun file(
        filename: String,
        directory: File? = directory(),
    ): File? {
        directory ?: return null
        // Rejects names that could escape the directory, such as ".." or any name containing a
        // path separator.
        if (
            filename.isBlank() ||
            filename in setOf(".", "..") ||
            '/' in filename ||
            '\\' in filename
        ) {
            return null
        }
        return File(directory, filename)
    }

    fun safeFilename(asset: OfflineAsset): String {
        // The first 12 bytes of SHA-256 give 24 hex characters, so the same key always maps to the
        // same name.
        val digest =
            MessageDigest
                .getInstance("SHA-256")
                .digest(asset.key.toByteArray())
                .take(12)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // Books use their format, other kinds the URL path's suffix. Anything that is not 1 to 5
        // lowercase letters or digits falls back by kind: "/a/b.MP3" gives "mp3", while "/a/b" for
        // audio gives "bin".
        val extension =
            when (asset.kind) {
                "book" ->
                    asset.format
                        ?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) }
                else ->
                    URI(asset.url)
                        .path
                        .substringAfterLast('.', "")
                        .lowercase()
                        .takeIf { it.matches(Regex("[a-z0-9]{1,5}")) }
            } ?: when (asset.kind) {
                "video" -> "mp4"
                "cover" -> "jpg"
                else -> "bin"
            }
        return "$digest.$extension"
    }

    fun looksLikeHtml(file: File): Boolean =
        try {
            // Reads up to 256 bytes. On an empty file read returns -1, and coerceAtLeast turns
            // that into an empty prefix.
            file.inputStream().buffered().use { input ->
                val prefix =
                    ByteArray(256)
                        .let { bytes -> input.read(bytes).let { count -> String(bytes, 0, count.coerceAtLeast(0)) } }
                        .trimStart()
                        .lowercase()
                prefix.startsWith("<!doctype html") || prefix.startsWith("<html")
            }
        } catch (e: Exception) {
            // A file that cannot be read is also reported as HTML.
            true
        }
}

fun isDownloadableUrl(value: String): Boolean {
    return try {
        val uri = URI(value)
        // Plain HTTP(S) files only; streaming manifests are not downloadable.
        uri.scheme in setOf("https", "http") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            !uri.path.lowercase().endsWith(".m3u8") &&
            !uri.path.lowercase().endsWith(".mpd")
    } catch (e: Exception) {
        // Malformed input makes URI throw, so it counts as not downloadable.
        false
    }
}
