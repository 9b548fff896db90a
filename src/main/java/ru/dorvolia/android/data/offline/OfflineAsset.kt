/*
 * Turns a playback track or one format of a book into a downloadable asset with a unique key,
 * title, URL and MIME type. Both factories return null when isDownloadableUrl rejects the URL.
 */
package ru.dorvolia.android.data.offline

import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkBookFormat
import ru.dorvolia.android.player.PlaybackTrack

data class OfflineAsset(
    val key: String,
    val kind: String,
    val fileId: Long,
    val format: String?,
    val title: String,
    val url: String,
    val mime: String,
) {
    companion object {
        fun track(track: PlaybackTrack): OfflineAsset? {
            val url = track.downloadUrl?.takeIf(::isDownloadableUrl) ?: return null
            return OfflineAsset(
                key = "${track.kind}:${track.workId}:${track.fileId}",
                kind = track.kind,
                fileId = track.fileId,
                format = null,
                title = track.title,
                url = url,
                mime = if (track.kind == "video") "video/*" else "audio/*",
            )
        }

        fun book(workId: Long, book: WorkBook, format: WorkBookFormat): OfflineAsset? {
            if (!isDownloadableUrl(format.url)) return null
            return OfflineAsset(
                key = "book:$workId:${book.fileId}:${format.key}",
                kind = "book",
                fileId = book.fileId,
                format = format.key,
                title = "${book.title} · ${format.label}",
                url = format.url,
                mime = when (format.key) {
                    "epub" -> "application/epub+zip"
                    "pdf" -> "application/pdf"
                    "fb2" -> "application/x-fictionbook+xml"
                    "djvu" -> "image/vnd.djvu"
                    "mobi" -> "application/x-mobipocket-ebook"
                    else -> "application/octet-stream"
                },
            )
        }
    }
}
