@file:JvmName("OfflineFilesKt")

package ru.dorvolia.android.data.offline

import java.net.URI

fun isDownloadableUrl(value: String): Boolean {
    return try {
        // Malformed URIs throw and count as not downloadable; URLs with user info are refused.
        val uri = URI(value)
        // Plain HTTP(S) files only; streaming manifests are not downloadable.
        uri.scheme in setOf("https", "http") &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            !uri.path.lowercase().endsWith(".m3u8") &&
            !uri.path.lowercase().endsWith(".mpd")
    } catch (e: Exception) {
        false
    }
}
