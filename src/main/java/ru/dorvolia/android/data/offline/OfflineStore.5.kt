package ru.dorvolia.android.data.offline

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.storage.AtomicJsonFiles
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkPage

// Offline cover enqueueing, cached work lookup, queue pumping, temporary PDF and
// orphan document cleanup and the handling of finished downloads.
// enqueueChecked, pumpLocked, removeRowsLocked and status are declared elsewhere in the class.
class OfflineStore(
    private val app: Context,
    private val dao: OfflineDao,
) {
    private val lock = Any()
    private val library = app.filesDir

    private val documents = AtomicJsonFiles(library.resolve("offline/documents"))
    private val batches = OfflineBatchGuard()
    private val readingPdfs = mutableSetOf<String>()
    private val mutableChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    private var documentsCleaned = false
    private var temporaryPdfsCleaned = false

    // Drops cached PDFs that are not currently open in the reader.
    private fun cleanTemporaryPdfs() {
        // Runs at most once per instance; the flag is set only after removal succeeds, so a throw
        // leaves it to be retried.
        if (temporaryPdfsCleaned) return
        removeRowsLocked(dao.entries().filter { it.kind == "pdf-cache" && it.key !in readingPdfs })
        temporaryPdfsCleaned = true
    }

    private suspend fun enqueueCover(page: WorkPage, ticket: OfflineBatchTicket? = null, snapshot: String? = null) {
        val cover = page.cover ?: return
        if (!isDownloadableUrl(cover)) return
        try {
            enqueueChecked(page, OfflineAsset("cover:${page.id}", "cover", 0L, null, "Обложка · ${page.title}", cover, "image/*"), ticket, readerFormat = snapshot)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; the generic catch below would
            // otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // A failed cover download does not affect the rest of the work.
        }
    }

    suspend fun cachedWork(workId: Long): WorkPage? = withContext(Dispatchers.IO) {
        synchronized(lock) { cachedWorkLocked(workId) }
    }

    private fun cachedWorkLocked(workId: Long): WorkPage? {
        // Any read or parse failure yields null, the same as an uncached work.
        return runCatching {
            dao.work(workId)?.reference?.let(documents::read)
                ?.let { WorkApi().parse(JSONObject(it)) }
        }.getOrNull()
    }

    private fun pruneWorkDocument(workId: Long) {
        if (batches.active(workId)) return
        val reference = dao.work(workId)?.reference
        // Prunes only when there is no row reference or it carries the "@json:" prefix; other
        // references are left alone.
        if (reference == null || reference.startsWith("@json:")) documents.prune(workId.toString(), reference.orEmpty())
    }

    private fun cleanOrphanDocuments() {
        // Skipped while any batch is active, so documents a running batch relies on are not
        // removed before rows reference them; a later pump retries.
        if (!documentsCleaned && batches.activeCount <= 0) {
            documents.retain(dao.references().toSet())
            documentsCleaned = true
        }
    }

    suspend fun pumpQueue() = withContext(Dispatchers.IO) { synchronized(lock) {
        cleanOrphanDocuments()
        pumpLocked()
    } }

    suspend fun downloadCompleted(downloadId: Long) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (downloadId <= 0) return@synchronized
            val row = dao.download(downloadId) ?: return@synchronized
            // Covers and rows already ready are not reported.
            if (row.kind != "cover" && !row.ready) {
                val value = status(row)
                AppTelemetry.track(AnalyticsEvent.DOWNLOAD_RESULT, AnalyticsProperties(workId = row.workId, success = value.status == OfflineStatus.READY))
            }
            // tryEmit never suspends, which matters inside synchronized.
            pumpLocked(); mutableChanges.tryEmit(Unit)
            if (dao.pendingExports().isNotEmpty()) PublicBookExportWorker.enqueue(app)
        }
    }

}
