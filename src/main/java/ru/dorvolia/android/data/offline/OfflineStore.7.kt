package ru.dorvolia.android.data.offline

import android.app.DownloadManager
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import ru.dorvolia.analytics.AnalyticsEvent

class OfflineStore(context: Context) {
    /**
     * Keeps only the application context, so an activity passed in is not retained.
     */
    private val app = context.applicationContext
    private val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val dao = OfflineDao(app)
    private val lock = Any()
    private val batches = OfflineBatchGuard()
    /**
     * With one buffer slot, tryEmit never suspends while the lock is held. A signal that finds the
     * buffer full is dropped, since one pending signal already means "changed".
     */
    private val mutableChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    suspend fun listWorks(): List<OfflineWork> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val rows = dao.entries()
            val states = offlineStates(manager, rows.map { it.downloadId }.toLongArray())
            // PDF cache rows never show as works, and a work whose page is not cached is dropped.
            rows.filter { it.kind != "pdf-cache" }.groupBy { it.workId }.mapNotNull { (workId, entries) ->
                val cached = cachedWorkLocked(workId) ?: return@mapNotNull null
                val items = entries.map { status(it, states) }
                OfflineWork(
                    page = cached,
                    entries = items,
                    localCover = items.firstOrNull { it.kind == "cover" && it.status == OfflineStatus.READY }?.localFile ?: cached.cover,
                )
            }.sortedByDescending { it.page.id }
        }
    }

    suspend fun entriesForWork(workId: Long): List<OfflineEntry> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val rows = dao.entries(workId)
            val states = offlineStates(manager, rows.map { it.downloadId }.toLongArray())
            rows.map { status(it, states) }
        }
    }

    suspend fun retry(key: String): Boolean {
        // The lock covers only the row read; the cache lookup and enqueue run outside it.
        val row = withContext(Dispatchers.IO) { synchronized(lock) { dao.entry(key) } } ?: return false
        val cached = cachedWork(row.workId) ?: return false
        val asset = OfflineAsset(row.key, row.kind, row.fileId, row.format, row.title, row.sourceUrl, row.mime)
        val ok = enqueue(cached, asset)
        if (ok) {
            OfflineDownloadService.start(app)
        }
        return ok
    }

    suspend fun cancelPending(workId: Long? = null): Int = withContext(Dispatchers.IO) {
        synchronized(lock) {
            batches.cancel(workId)
            val rows = dao.entries().filter { workId == null || it.workId == workId }
            val systemStates = offlineStates(manager, rows.map { it.downloadId }.toLongArray())
            // Rows not yet handed to the system (-1) or still active there are pending.
            val pending = rows.filter { row ->
                !row.ready && (row.downloadId == -1L || activeOfflineStatus(systemStates[row.downloadId]?.status))
            }
            removeRowsLocked(pending)
            // The rows are removed before the pump runs, so it never restarts a cancelled entry.
            pumpLocked()
            mutableChanges.tryEmit(Unit)
            // Covers are removed like any other row but left out of the returned count and the
            // analytics figure.
            pending.count { it.kind != "cover" }.also { cancelled ->
                downloadEvent(AnalyticsEvent.DOWNLOAD_CANCEL, workId, cancelled)
            }
        }
    }

    suspend fun pendingProgress(): OfflineDownloadProgress = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val rows = dao.entries().filter { it.kind != "cover" && !it.ready }
            if (rows.isEmpty()) return@synchronized OfflineDownloadProgress()
            val states = offlineStates(manager, rows.map { it.downloadId }.toLongArray())
            val activeRows = rows.mapNotNull { states[it.downloadId] }.filter { activeOfflineStatus(it.status) }
            // Rows still at -1 have no system download, so they are counted as waiting and have no
            // byte sizes. Example: two active rows at 30 of 100 bytes plus one waiting row give
            // active 3, 30/100 bytes and an unknown total.
            val waiting = rows.count { it.downloadId == -1L }
            OfflineDownloadProgress(
                active = activeRows.size + waiting,
                downloadedBytes = activeRows.sumOf { it.bytes.coerceAtLeast(0L) },
                totalBytes = activeRows.sumOf { it.total.coerceAtLeast(0L) },
                hasUnknownTotal = waiting > 0 || activeRows.any { it.total <= 0L },
                resolvedActive = activeRows.size,
                waiting = waiting,
            )
        }
    }
}
