package ru.dorvolia.android.data.offline

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ru.dorvolia.android.DorvoliaApplication

/**
 * readerActive and readerWaiting are read and written only under lock.
 */
class OfflineStore(val app: Context, val files: OfflineFiles, val manager: DownloadManager, val dao: OfflineDao) {
    private val lock = Any()
    private var readerActive = 0
    private var readerWaiting = 0

    // Runs [block] in a reader download slot. A slot is free while active system downloads
    // plus active readers stay below three; until then the reader polls every 500 ms.
    suspend fun <T> withReaderDownloadSlot(block: suspend () -> T): T {
        var acquired = false
        var registered = false
        try {
            // Register as a waiting reader; the wait itself stays outside synchronized.
            withContext(Dispatchers.IO) {
                synchronized(lock) {
                    readerWaiting += 1
                    registered = true
                }
            }
            while (!acquired) {
                withContext(Dispatchers.IO) {
                    synchronized(lock) {
                        val entries = dao.entries()
                        val states = offlineStates(manager, entries.map { it.downloadId }.toLongArray())
                        // Rows already ready never count, whatever their system status.
                        val manualActive = entries.count { !it.ready && activeOfflineStatus(states[it.downloadId]?.status) }
                        // Example: two unfinished system downloads plus zero readers gives 2 < 3,
                        // so the slot is granted; two plus one reader must wait.
                        if (manualActive + readerActive < 3) {
                            readerWaiting -= 1
                            readerActive += 1
                            acquired = true
                        }
                    }
                }
                if (!acquired) delay(500L)
            }
            return block()
        } finally {
            // NonCancellable lets the release run even after cancellation; without it a cancelled
            // reader could leave its counter raised and hold a slot indefinitely.
            withContext(NonCancellable + Dispatchers.IO) {
                // Release the slot and pump the queue under one lock.
                synchronized(lock) {
                    // Exactly one counter is undone: the active slot if taken, else the waiting
                    // mark; if cancelled before registering, neither changes.
                    if (acquired) readerActive -= 1 else if (registered) readerWaiting -= 1
                    try {
                        if (registered) pumpLocked()
                    } catch (downloadFailure: Exception) {
                        // Queue failures are reported, not rethrown.
                        (app as? DorvoliaApplication)?.errors?.report(
                            "Не удалось продолжить очередь загрузок. Откройте «Скачанное».",
                        )
                    }
                }
            }
        }
    }

    // Must be called only while synchronized(lock).
    private fun pumpLocked() {
        cleanTemporaryPdfs()
        val entries = dao.entries()
        val states = offlineStates(manager, entries.map { it.downloadId }.toLongArray())
        val plan = offlineQueuePlan(
            entries.map { entry ->
                OfflineQueueEntry(
                    entry.key,
                    entry.kind,
                    entry.downloadId,
                    entry.ready,
                    states[entry.downloadId]?.status,
                )
            },
            readerActive,
            readerWaiting,
        )
        // Rescheduled rows lose their system download and file and go back to -1.
        if (plan.reschedule.isNotEmpty()) {
            val rescheduled = entries.filter { it.key in plan.reschedule }
            // System downloads are removed first, then each file is deleted and its row reset.
            manager.remove(*rescheduled.map { it.downloadId }.toLongArray())
            rescheduled.forEach { entry ->
                files.file(entry.filename)?.delete()
                dao.downloadId(entry.key, -1)
            }
        }
        plan.start.forEach { key ->
            val entry = entries.first { it.key == key }
            var downloadId = 0L
            try {
                val title = dao.work(entry.workId)?.title ?: "Предание"
                downloadId = manager.enqueue(
                    DownloadManager.Request(Uri.parse(entry.sourceUrl))
                        .setTitle(entry.title.take(80))
                        .setDescription(title.take(100))
                        .setMimeType(entry.mime)
                        .setNotificationVisibility(offlineNotificationVisibility(entry.kind))
                        .setDestinationInExternalFilesDir(app, "offline", entry.filename),
                )
                check(downloadId > 0L) { "Не получен ID системной загрузки" }
                // Requires the update to return 1; otherwise the catch removes the new download
                // and marks the row -2.
                check(dao.downloadId(entry.key, downloadId) == 1)
            } catch (error: Exception) {
                // downloadId starts at 0, so only a download actually enqueued is removed,
                // including when the row update below fails.
                if (downloadId > 0L) manager.remove(downloadId)
                // Mark the row as failed (-2) and report it.
                dao.downloadId(entry.key, -2)
                (app as? DorvoliaApplication)?.errors?.report(
                    "Не удалось начать загрузку файла. Повторите в «Скачанном».",
                )
            }
        }
    }

}
