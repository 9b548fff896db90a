/*
 * Plans the offline download queue: unready entries with a positive download id and a paused,
 * pending or running system status count as active, those beyond the available slots are
 * rescheduled, and waiting or rescheduled entries fill what remains.
 */
package ru.dorvolia.android.data.offline

import android.app.DownloadManager

const val MAX_OFFLINE_DOWNLOADS = 3
const val WAITING_DOWNLOAD_ID = -1L

const val FAILED_DOWNLOAD_ID = -2L

fun activeOfflineStatus(status: Int?): Boolean =
    status == DownloadManager.STATUS_PAUSED ||
        status == DownloadManager.STATUS_PENDING ||
        status == DownloadManager.STATUS_RUNNING

/** Какие закачки перепланировать, а какие запустить, с учётом слотов, занятых читалкой. */
fun offlineQueuePlan(
    entries: List<OfflineQueueEntry>,
    readerActive: Int = 0,
    readerWaiting: Int = 0,
): OfflineQueuePlan {
    val slots = (MAX_OFFLINE_DOWNLOADS - readerActive).coerceAtLeast(0)
    val active = entries
        .filter {
            !it.ready && it.downloadId > 0 && activeOfflineStatus(it.systemStatus)
        }
    val reschedule = active
        .drop(slots)
        .map { it.key }
    // Active and reader-waiting counts are each capped at slots before being subtracted; e.g. one
    // reader download leaves 2 slots, and 1 active plus 1 waiting leave 0 free.
    val freeSlots = (slots - active.size.coerceAtMost(slots) - readerWaiting.coerceAtMost(slots)).coerceAtLeast(0)
    // Обложки запускаются после остальных закачек.
    val start = entries
        .filter { !it.ready && (it.downloadId == WAITING_DOWNLOAD_ID || it.key in reschedule) }
        .sortedBy { it.kind == "cover" }
        .take(freeSlots)
        .map { it.key }
    return OfflineQueuePlan(reschedule, start)
}
