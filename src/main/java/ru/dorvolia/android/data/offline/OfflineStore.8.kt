package ru.dorvolia.android.data.offline

import android.app.DownloadManager
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.player.PlaybackTrack

class OfflineStore(context: Context) {
    private val manager = context.getSystemService(DownloadManager::class.java)!!
    private val database = OfflineDatabase.get(context)
    private val dao = database.dao()
    private val files = OfflineFiles(context, manager)
    /**
     * The payload is Unit, so a dropped emission loses nothing, and tryEmit never suspends inside
     * synchronized.
     */
    private val mutableChanges = MutableSharedFlow<Unit>(1, onBufferOverflow = BufferOverflow.DROP_LATEST)
    private val lock = Any()
    private val batches = OfflineBatchGuard()

    suspend fun localUri(track: PlaybackTrack): String? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            dao.entry("${track.kind}:${track.workId}:${track.fileId}")
                ?.let { status(it).localFile?.toURI()?.toString() }
        }
    }

    suspend fun remove(key: String) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                val row = dao.entry(key)
                if (row != null) {
                    removeLocked(row)
                    if (row.kind != "cover") {
                        downloadEvent(AnalyticsEvent.DOWNLOAD_REMOVE, row.workId, 1)
                    }
                    pumpLocked()
                    mutableChanges.tryEmit(Unit)
                }
            }
        }
    }

    suspend fun removeAll(keys: List<String>, pendingOnly: Boolean = false) {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // Chunks of 900 keep each query under SQLite's default limit of 999 bound
                // parameters.
                var rows = keys.distinct().chunked(900).flatMap { dao.entries(it) }
                val states = if (pendingOnly) {
                    // One bulk query of system states serves every row instead of one query per
                    // row.
                    offlineStates(manager, rows.map { it.downloadId }.toLongArray())
                } else {
                    emptyMap()
                }
                // With pendingOnly only downloads that have not finished are removed
                if (pendingOnly) {
                    rows = rows.filter {
                        setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED)
                            .contains(status(it, states).status)
                    }
                }
                rows.map { it.workId to it.kind }.distinct().forEach { (workId, kind) ->
                    batches.cancel(workId, kind)
                }
                removeRowsLocked(rows)
                // Covers are not counted; each work gets one event with its number of removed
                // files.
                rows.filter { it.kind != "cover" }.groupBy { it.workId }.forEach { (workId, group) ->
                    downloadEvent(
                        if (pendingOnly) AnalyticsEvent.DOWNLOAD_CANCEL else AnalyticsEvent.DOWNLOAD_REMOVE,
                        workId,
                        group.size,
                    )
                }
                pumpLocked()
                // Nothing removed means no change signal.
                if (rows.isNotEmpty()) mutableChanges.tryEmit(Unit)
            }
        }
    }

    private fun downloadEvent(event: AnalyticsEvent, workId: Long?, count: Int) {
        // Zero counts send no event.
        if (count > 0) {
            AppTelemetry.track(event, AnalyticsProperties(workId = workId, count = count))
        }
    }

    private fun removeLocked(row: DownloadRow) {
        removeRowsLocked(listOf(row))
    }

    private fun removeRowsLocked(rows: List<DownloadRow>) {
        if (rows.isEmpty()) return
        // Duplicate keys collapse so each row is deleted once; covers of emptied works are
        // appended below.
        val removed = rows.distinctBy { it.key }.toMutableList()
        val prunedWorks = mutableListOf<Long>()
        database.transaction {
            removed.map { it.key }.chunked(900).forEach { keys ->
                dao.removePendingExports(keys)
                dao.removeEntries(keys)
            }
            // A work with no files left loses its cover and its own record
            rows.map { it.workId }.distinct().forEach { workId ->
                if (!dao.hasFiles(workId)) {
                    dao.entry("cover:$workId")?.let { cover ->
                        removed += cover
                        dao.remove(cover.key)
                    }
                    dao.removeWork(workId)
                    prunedWorks += workId
                }
            }
            // Only positive ids name system downloads; -1 and -2 are markers with nothing to
            // cancel.
            removed.map { it.downloadId }.filter { it > 0L }.distinct().chunked(900).forEach { ids ->
                manager.remove(*ids.toLongArray())
            }
        }
        val directory = files.directory()
        // Files are deleted only after the transaction, and the directory is resolved once for all
        // rows.
        removed.forEach { row -> files.file(row.filename, directory)?.delete() }
        prunedWorks.forEach { pruneWorkDocument(it) }
    }

    private fun status(row: DownloadRow, states: Map<Long, SystemDownloadState>? = null): OfflineEntry {
        val file = files.file(row.filename)
        var ready = row.ready && file?.isFile == true && file.length() > 0L
        var mapped = if (ready) OfflineStatus.READY else OfflineStatus.FAILED
        // The message appears only when a ready row lost its file; a never-ready row without
        // system state fails with no message.
        var failure = if (ready || !row.ready) null else "Файл удалён с устройства"
        // downloadId -1: waiting for a queue slot, -2: the system refused to enqueue
        if (!ready && row.downloadId == -1L) {
            mapped = OfflineStatus.QUEUED
            failure = "Ожидает очереди"
        } else if (!ready && row.downloadId == -2L) {
            failure = "Android не разрешил начать загрузку. Нажмите повтор."
        }
        // Marker ids and ready rows skip the system query; an id absent from the bulk map leaves
        // the row-based status in place.
        val systemState = if (ready || row.downloadId <= 0) null
        else if (states != null) states[row.downloadId]
        else offlineStates(manager, longArrayOf(row.downloadId))[row.downloadId]
        var progress = if (ready) file!!.length() else 0L
        var total = progress
        if (systemState != null) {
            // Negative sizes, such as an unknown total, become 0.
            progress = systemState.bytes.coerceAtLeast(0L)
            total = systemState.total.coerceAtLeast(0L)
            when (systemState.status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // A successful system download still counts as failed if the file is missing,
                    // empty or looks like an HTML page.
                    ready = file?.isFile == true && file.length() > 0L && !files.looksLikeHtml(file)
                    mapped = if (ready) OfflineStatus.READY else OfflineStatus.FAILED
                    failure = if (ready) null
                    else "Файл не сохранился или сервер вернул страницу вместо файла"
                }
                DownloadManager.STATUS_PAUSED -> {
                    ready = false
                    mapped = OfflineStatus.PAUSED
                    failure = "Ожидание сети или свободного места"
                }
                DownloadManager.STATUS_PENDING -> mapped = OfflineStatus.QUEUED
                DownloadManager.STATUS_RUNNING -> mapped = OfflineStatus.RUNNING
                else -> {
                    ready = false
                    mapped = OfflineStatus.FAILED
                    failure = when (systemState.reason) {
                        DownloadManager.ERROR_HTTP_DATA_ERROR -> "Сбой передачи данных"
                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Недостаточно места"
                        DownloadManager.ERROR_CANNOT_RESUME -> "Сервер не дал продолжить загрузку"
                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Ссылка недоступна на сервере"
                        in 400..599 -> "Сервер вернул HTTP ${systemState.reason}"
                        else -> "Не удалось получить файл"
                    }
                }
            }
        }
        // Reading a status also writes back the ready flag when the file check disagrees with the
        // row, so callers hold the lock.
        if (ready != row.ready) dao.ready(row.key, ready)
        if (ready) {
            // A ready file reports its own length as both progress and total, overriding system
            // byte counts.
            progress = file!!.length()
            total = progress
        }
        return OfflineEntry(
            key = row.key,
            workId = row.workId,
            unitLabel = row.title,
            kind = row.kind,
            fileId = row.fileId,
            format = row.format,
            mime = row.mime,
            sourceUrl = row.sourceUrl,
            status = mapped,
            progress = progress,
            total = total,
            localFile = if (ready) file else null,
            addedAt = row.addedAt,
            failure = failure,
        )
    }
}
