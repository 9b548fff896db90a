/*
 * Groups the offline media entries and saved reader books of one work id, and derives from them
 * the total stored size, whether any download is still pending, and a HomeItem card. On that card,
 * the audio, video and book flags count only READY entries, although any saved book alone sets the
 * book flag.
 */
package ru.dorvolia.android.ui.library

import java.io.File
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.offline.OfflineStatus
import ru.dorvolia.android.data.offline.OfflineWork
import ru.dorvolia.android.data.reading.ReaderSavedBook

internal data class DownloadGroup(
    val workId: Long,
    val work: OfflineWork?,
    val entries: List<OfflineEntry>,
    val books: List<ReaderSavedBook>,
) {
    /**
     * Negative downloadedBytes are clamped to zero before summing, so entries of -1 and 500 bytes
     * plus a 200-byte book give 700.
     */
    val sizeBytes: Long get() = entries.sumOf { it.downloadedBytes.coerceAtLeast(0) } + books.sumOf { it.sizeBytes }
    /**
     * True while any entry is queued, running or paused; a paused download still counts as active.
     */
    val active: Boolean get() = entries.any { it.status in setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED) }

    // Карточка загруженного произведения: локальная обложка имеет приоритет над сетевой.
    val item: HomeItem get() = HomeItem(
        id = "download:$workId",
        section = "media",
        title = work?.page?.title ?: books.first().title,
        subtitle = work?.page?.author ?: books.firstOrNull()?.author,
        description = work?.page?.description,
        imageUrl = (work?.cover as? File)?.toURI()?.toString() ?: work?.page?.cover,
        webUrl = "/work/$workId",
        badge = "На устройстве",
        date = null,
        type = "work",
        hasAudio = entries.any { it.kind == "audio" && it.status == OfflineStatus.READY },
        hasVideo = entries.any { it.kind == "video" && it.status == OfflineStatus.READY },
        hasBook = books.isNotEmpty() || entries.any { it.kind == "book" && it.status == OfflineStatus.READY },
        workId = workId,
        foreignAgentNotice = work?.page?.foreignAgentNotice,
    )
}
