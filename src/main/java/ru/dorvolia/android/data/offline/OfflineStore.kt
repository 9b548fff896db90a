/*
 * Keeps offline copies of a work's audio, video, book, cover and temporary PDF files. Each asset
 * is a row in a Room dao, Android's DownloadManager fetches it into the app's external "offline"
 * folder, and status() merges the row with the system download state into an OfflineEntry. Most
 * changes to rows, reader counters and cleanup flags run on Dispatchers.IO inside
 * synchronized(lock), then call pumpLocked() to reschedule or start downloads and emit on changes
 * so that collectors such as publicDownloads re-read. Public book exports are stored as dao
 * records and later copied to public Downloads by exportReadyBooks once the offline file is ready.
 */
package ru.dorvolia.android.data.offline

import android.app.DownloadManager
import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.storage.AtomicJsonFiles
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkBookFormat
import ru.dorvolia.android.data.work.WorkPage
import java.io.File
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.android.player.PlaybackTrack
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import ru.dorvolia.android.data.network.ApiResult
import org.json.JSONObject
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.work.WorkApi
import android.net.Uri
import ru.dorvolia.android.data.offline.enqueueChecked as enqueueCheckedLocked

class OfflineStore(context: Context) {
    internal val app = context.applicationContext
    internal val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    internal val database = OfflineDatabase.open(app)
    internal val dao = database.records()
    internal val files = OfflineFiles(app)
    /**
     * Holds the JSON documents of cached works; a dao work row keeps the reference that
     * cachedWorkLocked reads back, and pruneWorkDocument and cleanOrphanDocuments delete
     * unreferenced ones.
     */
    internal val documents = AtomicJsonFiles(app, "offline-work-documents")
    /**
     * A plain monitor guarding the dao, the reader counters and the cleanup flags; every method
     * whose name ends in Locked assumes the caller already holds it.
     */
    internal val lock = Any()
    /**
     * Tracks batch enqueues per work; while one is active, pruneWorkDocument and
     * cleanOrphanDocuments leave documents alone, and cancelPending and removeAll cancel matching
     * batches.
     */
    internal val batches = OfflineBatchGuard()
    /**
     * Keys of temporary PDFs a reader is currently waiting for; cleanTemporaryPdfs never removes
     * these.
     */
    private val readingPdfs = mutableSetOf<String>()
    /**
     * Counts of readers holding a slot and readers waiting for one, changed only under lock and
     * passed to offlineQueuePlan so that system downloads leave room for readers.
     */
    private var readerActive = 0
    private var readerWaiting = 0
    /**
     * Cleanup flags, each set once so its cleanup runs at most once per store instance.
     */
    private var temporaryPdfsCleaned = false
    private var documentsCleaned = false
    /**
     * tryEmit never suspends, so it can be called inside synchronized blocks; the signal carries
     * no data, so if a slow collector's eight-slot buffer is full, dropping one only loses a
     * duplicate "re-read" request.
     */
    internal val mutableChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val changes: SharedFlow<Unit> = mutableChanges.asSharedFlow()
    private val exportsLock = Mutex()
    /**
     * onSubscription sends one Unit so a new collector gets the current list at once, and conflate
     * collapses a burst of changes into a single re-read.
     */
    val publicDownloads: Flow<List<PublicBookDownload>> = changes.onSubscription { emit(Unit) }
        .conflate()
        .map {
            // A read failure is reported and shown as an empty list, while CancellationException
            // is rethrown so cancelling the collector still stops the flow.
            try {
                publicDownloadList()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                (app as? DorvoliaApplication)?.errors?.report("Не удалось прочитать сохранённые загрузки.")
                emptyList<PublicBookDownload>()
            }
        }
        // Room refuses queries on the main thread, where the Downloads host collects this.
        .flowOn(Dispatchers.IO)
        .catch {
            // Handles errors raised upstream of map, after which the flow emits an empty list and
            // completes.
            if (it is CancellationException) throw it
            (app as? DorvoliaApplication)?.errors?.report("Не удалось прочитать сохранённые загрузки.")
            emit(emptyList())
        }

    /**
     * Returns false only when no asset can be built for the format; otherwise it either reuses an
     * already exported file or records a pending export and queues the book download.
     */
    suspend fun enqueuePublicBook(
        page: WorkPage,
        book: WorkBook,
        format: WorkBookFormat,
    ): Boolean {
        // OfflineAsset.book yields null for a format it cannot download, and then nothing is
        // recorded.
        val asset = OfflineAsset.book(page.id, book, format) ?: return false
        val exported = withContext(Dispatchers.IO) {
            synchronized(lock) {
                val state = dao.export(asset.key)
                // An earlier export counts as kept only when it has a uri and that public file
                // still exists.
                val kept = state?.uri?.let { PublicBookFiles.exists(app, it) } == true
                val target = if (kept) {
                    // state is non-null here because kept can be true only when it was; clearing
                    // reported lets the same download be acknowledged again through
                    // acknowledgePublicDownload.
                    state.copy(reported = false)
                } else {
                    PublicBookExport(
                        key = asset.key,
                        filename = publicBookFilename(book.title, format.key),
                        mime = asset.mime,
                        // A pending export keeps its earlier choice; otherwise the source goes
                        // only when no offline entry exists for the asset.
                        removeSource = when {
                            // For example, a user who already saved this book offline gets false,
                            // so the export leaves their offline copy in place; with no entry the
                            // download exists only for the export and is removed after saving.
                            state != null && state.uri == null -> state.removeSource
                            dao.entry(asset.key) != null -> false

                            else -> true
                        },
                    )
                }
                // The record is written under the same lock that checked the old state, so two
                // concurrent calls cannot both decide from the same stale record.
                dao.export(target)
                kept
            }
        }
        // The public file is still there, so no new download is started.
        if (exported) {
            mutableChanges.tryEmit(Unit)
            return true
        }
        // The book is queued as an ordinary offline download, and PublicBookExportWorker is
        // scheduled for the pending export.
        enqueueBook(page, book, format)
        PublicBookExportWorker.enqueue(app)
        mutableChanges.tryEmit(Unit)
        return true
    }

    // Saves every pending export whose book file is ready to public storage, one at a time,
    // recording the result in the dao and reporting failures.
    suspend fun exportReadyBooks() {
        // The suspending Mutex, unlike synchronized, can be held across the withContext switches
        // below, and it keeps two callers from saving the same ready export twice.
        exportsLock.lock()
        try {
            while (true) {
                val ready = withContext(Dispatchers.IO) {
                    synchronized(lock) {
                        // Picks the first pending export whose offline row exists and whose status
                        // reports a local file; status() may also write the row's ready flag back
                        // to the dao.
                        dao.pendingExports().firstNotNullOfOrNull { export ->
                            val row = dao.entry(export.key) ?: return@firstNotNullOfOrNull null
                            val localFile = status(row)?.localFile
                            if (localFile != null) {
                                export to localFile
                            } else {
                                null
                            }
                        }
                    }
                }
                // The query is repeated after every export so that changes made meanwhile are
                // seen, and the loop ends on the first pass that finds nothing ready.
                if (ready == null) break
                val (export, file) = ready
                try {
                    val uri = withContext(Dispatchers.IO) {
                        // The copy to public storage runs without holding lock, so a slow write
                        // does not block the other store methods.
                        PublicBookFiles.save(app, file, export.filename, export.mime)
                    }
                    val actualFilename = withContext(Dispatchers.IO) {
                        // The filename recorded is the one PublicBookFiles reports for the saved
                        // uri, given the requested name as well, so it can differ from
                        // export.filename.
                        PublicBookFiles.displayName(app, uri, export.filename)
                    }
                    withContext(Dispatchers.IO) {
                        synchronized(lock) {
                            dao.export(
                                export.copy(
                                    uri = uri,
                                    filename = actualFilename,
                                ),
                            )
                            // Source cleanup and pump run under the same lock as the export record.
                            if (export.removeSource) dao.entry(export.key)?.let { removeLocked(it) }
                            pumpLocked()
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    withContext(Dispatchers.IO) {
                        synchronized(lock) { dao.export(export.copy(failed = true)) }
                    }
                    val message = "Не удалось сохранить ${export.filename} в Downloads. " +
                        "Проверьте свободное место и повторите скачивание."
                    (app as? DorvoliaApplication)?.errors?.report(message)
                }
                // Emitted after each export, whether it succeeded or failed, so publicDownloads
                // refreshes per book.
                mutableChanges.tryEmit(Unit)
            }
        } finally {
            exportsLock.unlock()
        }
    }

    /**
     * Covers are queued silently, and only user-visible assets produce a DOWNLOAD_QUEUE event with
     * count 1.
     */
    suspend fun enqueue(page: WorkPage, asset: OfflineAsset): Boolean {
        val added = enqueueChecked(page, asset, null)
        if (added && asset.kind != "cover") downloadEvent(AnalyticsEvent.DOWNLOAD_QUEUE, page.id, 1)
        return added
    }

    /**
     * Returns whatever dao.reportedExport returns, and signals a change even when no export was
     * updated.
     */
    suspend fun acknowledgePublicDownload(key: String): Boolean = withContext(Dispatchers.IO) {
        synchronized(lock) {
            dao.reportedExport(key)
            mutableChanges.tryEmit(Unit)
        }
    }

    suspend fun resumePublicDownloads() {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // The worker is scheduled only when some export is still pending, so an idle store
                // schedules nothing.
                if (dao.pendingExports().isNotEmpty()) PublicBookExportWorker.enqueue(app)
            }
        }
    }

    /**
     * The argument order differs from this member's parameters, so the inner call resolves to the
     * same-named extension function instead of recursing.
     */
    internal suspend fun importLegacyAudio(
        page: WorkPage,
        track: PlaybackTrack,
        bytes: Long,
        copy: suspend (File) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        // The copy becomes the ready offline file itself (ImportLegacyAudio.kt), not a new download.
        importLegacyAudio(track, bytes, page, copy)
    }

    // pump: whether the download service is started once the asset is queued;
    // snapshot: an optional state token stored with the queued entry.
    private suspend fun enqueueChecked(
        page: WorkPage,
        asset: OfflineAsset,
        ticket: OfflineBatchTicket?,
        pump: Boolean = true,
        snapshot: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val added = enqueueCheckedLocked(page, asset, ticket, pump, snapshot)
        if (added && pump) OfflineDownloadService.start(app)
        added
    }

    /**
     * As with importLegacyAudio, the swapped argument order selects the same-named extension, not
     * this member.
     */
    suspend fun enqueueAll(page: WorkPage, kind: String): Int = withContext(Dispatchers.IO) {
        enqueueAll(kind, page)
    }

    // "Download everything": every audio and video track of the work.
    suspend fun enqueueWork(page: WorkPage): Boolean =
        enqueueAll(page, "audio") + enqueueAll(page, "video") > 0

    /**
     * Returns false when the track has no downloadable asset; otherwise the cover is queued
     * whether or not the track itself was new, and true means the track was added.
     */
    suspend fun enqueueTrack(page: WorkPage, track: PlaybackTrack): Boolean =
        OfflineAsset.track(track)?.let { enqueue(page, it) }?.also { queued ->
            if (queued) OfflineDownloadService.start(app)
            enqueueCover(page)
        } == true

    suspend fun enqueueBook(page: WorkPage, book: WorkBook, format: WorkBookFormat): Boolean =
        OfflineAsset.book(page.id, book, format)?.let { enqueue(page, it) }?.also { queued ->
            if (queued) OfflineDownloadService.start(app)
            enqueueCover(page)
        } == true

    // Ставит временный PDF в очередь загрузки, ждёт, пока его запись станет
    // готовой, копирует файл в target и в любом случае снимает резерв чтения.
    suspend fun fetchPdfForReading(
        page: WorkPage,
        book: WorkBook,
        format: WorkBookFormat,
        target: File,
        progress: (Long, Long?) -> Unit,
    ): ApiResult<Unit> {
        // A book without a valid asset fails before any reservation is made, so the finally block
        // below never runs for it.
        val asset =
            OfflineAsset.book(page.id, book, format)
                ?: return ApiResult.Failure("Некорректный адрес PDF.", false)
        // The temporary key is built from the work and file ids with its own prefix and kind, so
        // it never matches the user's saved book and listWorks hides it.
        val temporaryAsset =
            asset.copy(key = "pdf-cache:${page.id}:${book.fileId}", kind = "pdf-cache")
        // Перед новой загрузкой убираем прежние временные PDF и помечаем этот как читаемый.
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                cleanTemporaryPdfs()
                readingPdfs.add(temporaryAsset.key)
            }
        }
        try {
            // enqueue returns false when the temporary row already exists, and the loop below then
            // waits on that existing download.
            if (enqueue(page, temporaryAsset)) {
                OfflineDownloadService.start(app)
            }
            currentCoroutineContext().ensureActive()

            // Polls every 500 ms; if the row disappears, for example after cancelPending or
            // removeAll, the read is reported as cancelled.
            var snapshot = entriesForWork(page.id)
            while (true) {
                val initial =
                    snapshot.firstOrNull { it.key == temporaryAsset.key }
                        ?: return@fetchPdfForReading ApiResult.Failure("Загрузка PDF отменена.")
                if (initial.status == OfflineStatus.FAILED) {
                    return ApiResult.Failure(initial.message ?: "Не удалось загрузить PDF.")
                }
                // progress gets the byte counts from status(), where total is 0 when the server
                // size is still unknown.
                progress(initial.downloadedBytes, initial.totalBytes)
                when (initial.status) {
                    OfflineStatus.READY -> {
                        withContext(Dispatchers.IO) {
                            copyPdfForReading(initial, target)
                        }
                        return ApiResult.Success(Unit)
                    }

                    else -> delay(500)
                }
                currentCoroutineContext().ensureActive()
                snapshot = entriesForWork(page.id)
            }
        } finally {
            // Снимаем временную загрузку даже при отмене вызывающей корутины.
            withContext(NonCancellable + Dispatchers.IO) {
                synchronized(lock) {
                    val current = dao.entry(temporaryAsset.key)
                    if (current != null) removeLocked(current)
                    // Drop the reading reservation and let the queue move on.
                    readingPdfs.remove(temporaryAsset.key)
                    pumpLocked()
                    mutableChanges.tryEmit(Unit)
                }
            }
        }
    }

    // Offline cover enqueueing, cached work lookup, queue pumping, temporary PDF and
    // orphan document cleanup and the handling of finished downloads.
    // enqueueChecked, pumpLocked, removeRowsLocked and status are declared elsewhere in the class.
    // Drops cached PDFs that are not currently open in the reader.
    private fun cleanTemporaryPdfs() {
        // Called with lock held; after the first run further calls return at once, so stale PDFs
        // from earlier sessions are dropped only once.
        if (temporaryPdfsCleaned) return
        removeRowsLocked(dao.entries().filter { it.kind == "pdf-cache" && it.key !in readingPdfs })
        temporaryPdfsCleaned = true
    }

    /**
     * A work without a cover, or with a cover URL that isDownloadableUrl rejects, gets no cover
     * row.
     */
    internal suspend fun enqueueCover(page: WorkPage, ticket: OfflineBatchTicket? = null, snapshot: String? = null) {
        val cover = page.cover ?: return
        if (!isDownloadableUrl(cover)) return
        try {
            // The key "cover:<workId>" allows one cover per work, and removeRowsLocked finds the
            // cover by this same key.
            enqueueChecked(page, OfflineAsset("cover:${page.id}", "cover", 0L, null, "Обложка · ${page.title}", cover, "image/*"), ticket, snapshot = snapshot)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed cover download does not affect the rest of the work.
        }
    }

    suspend fun cachedWork(workId: Long): WorkPage? = withContext(Dispatchers.IO) {
        synchronized(lock) { cachedWorkLocked(workId) }
    }

    /**
     * Any failure while reading or parsing the stored document yields null, and listWorks then
     * leaves that work out.
     */
    private fun cachedWorkLocked(workId: Long): WorkPage? {
        return runCatching {
            dao.work(workId)?.reference?.let(documents::read)
                ?.let { WorkApi().parse(JSONObject(it)) }
        }.getOrNull()
    }

    internal fun pruneWorkDocument(workId: Long) {
        // A work still being batch-queued keeps its document.
        if (batches.active(workId)) return
        val reference = dao.work(workId)?.reference
        // Pruning happens only when the work has no record or its reference begins with "@json:";
        // other references are left untouched.
        if (reference == null || reference.startsWith("@json:")) documents.prune(workId.toString(), reference.orEmpty())
    }

    private fun cleanOrphanDocuments() {
        // Runs once, and only when no batch is active, because a batch may have written a document
        // the dao does not reference yet.
        if (!documentsCleaned && batches.activeCount <= 0) {
            documents.retain(dao.references().toSet())
            documentsCleaned = true
        }
    }

    /**
     * The public entry for advancing the queue; it also gives the one-time orphan document cleanup
     * a chance to run.
     */
    suspend fun pumpQueue() = withContext(Dispatchers.IO) { synchronized(lock) {
        cleanOrphanDocuments()
        pumpLocked()
    } }

    suspend fun downloadCompleted(downloadId: Long) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // Non-positive ids and ids with no matching row are ignored, with no pump and no
            // change signal.
            if (downloadId <= 0) return@synchronized
            val row = dao.download(downloadId) ?: return@synchronized
            // Reports a result only for non-cover rows not yet marked ready, so a repeated
            // completion for the same id is not counted twice, since status() stores the ready
            // flag.
            if (row.kind != "cover" && !row.ready) {
                val value = status(row)
                AppTelemetry.track(AnalyticsEvent.DOWNLOAD_RESULT, AnalyticsProperties(workId = row.workId, success = value.status == OfflineStatus.READY))
            }
            pumpLocked(); mutableChanges.tryEmit(Unit)
            // A finished book may be the source of a pending export, so the export worker is
            // scheduled again.
            if (dao.pendingExports().isNotEmpty()) PublicBookExportWorker.enqueue(app)
        }
    }

    // Runs [block] in a reader download slot. A slot is free while active system downloads
    // plus active readers stay below three; until then the reader polls every 500 ms.
    suspend fun <T> withReaderDownloadSlot(block: suspend () -> T): T {
        // registered records that readerWaiting was raised, so the finally block undoes exactly
        // one counter: readerActive if the slot was taken, readerWaiting otherwise.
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
                        val manualActive = entries.count { !it.ready && activeOfflineStatus(states[it.downloadId]?.status) }
                        // For example, two active system downloads and one active reader make 3,
                        // so this reader keeps waiting until one of them ends.
                        if (manualActive + readerActive < 3) {
                            readerWaiting -= 1
                            readerActive += 1
                            acquired = true
                        }
                    }
                }
                if (!acquired) delay(500L)
            }
            // block runs outside lock and may take as long as it needs while holding the slot.
            return block()
        } finally {
            withContext(NonCancellable + Dispatchers.IO) {
                // Release the slot and pump the queue under one lock.
                synchronized(lock) {
                    if (acquired) readerActive -= 1 else if (registered) readerWaiting -= 1
                    try {
                        // Freeing a slot can let offlineQueuePlan start more downloads, so the
                        // queue is pumped right away.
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
    internal fun pumpLocked() {
        // Runs the one-time temporary PDF cleanup before planning, so removed rows are not counted
        // as queued.
        cleanTemporaryPdfs()
        val entries = dao.entries()
        val states = offlineStates(manager, entries.map { it.downloadId }.toLongArray())
        // offlineQueuePlan decides from each row's ready flag, system status and the reader
        // counters which keys to reschedule and which to start.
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
            // System downloads are removed in one call for all rescheduled rows.
            manager.remove(*rescheduled.map { it.downloadId }.toLongArray())
            rescheduled.forEach { entry ->
                files.file(entry.filename)?.delete()
                dao.downloadId(entry.key, -1)
            }
        }
        plan.start.forEach { key ->
            val entry = entries.first { it.key == key }
            // Stays 0 until the system returns an id, so the catch block only removes a system
            // download that really exists.
            var downloadId = 0L
            try {
                // The work title goes into the notification description, with a fixed fallback
                // when the work record is missing.
                val title = dao.work(entry.workId)?.title ?: "Предание"
                downloadId = manager.enqueue(
                    DownloadManager.Request(Uri.parse(entry.sourceUrl))
                        .setTitle(entry.title.take(80))
                        .setDescription(title.take(100))
                        .setMimeType(entry.mime)
                        .setNotificationVisibility(offlineNotificationVisibility(entry.kind))
                        .setDestinationInExternalFilesDir(app, "offline", entry.filename),
                )
                // The row must be updated exactly once, or the new system download would have no
                // owner and is removed in the catch block.
                check(downloadId > 0L) { "Не получен ID системной загрузки" }
                check(dao.downloadId(entry.key, downloadId) == 1)
            } catch (error: Exception) {
                if (downloadId > 0L) manager.remove(downloadId)
                // Mark the row as failed (-2) and report it.
                dao.downloadId(entry.key, -2)
                (app as? DorvoliaApplication)?.errors?.report(
                    "Не удалось начать загрузку файла. Повторите в «Скачанном».",
                )
            }
        }
    }

    suspend fun listWorks(): List<OfflineWork> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val rows = dao.entries()
            val states = offlineStates(manager, rows.map { it.downloadId }.toLongArray())
            // Temporary PDFs are left out, rows are grouped per work, and a work whose cached
            // document cannot be read is dropped.
            rows.filter { it.kind != "pdf-cache" }.groupBy { it.workId }.mapNotNull { (workId, entries) ->
                val cached = cachedWorkLocked(workId) ?: return@mapNotNull null
                // All rows share one batched system state query, so status() makes no extra
                // DownloadManager queries.
                val items = entries.map { status(it, states) }
                OfflineWork(
                    page = cached,
                    entries = items,
                    cover = items.firstOrNull { it.kind == "cover" && it.status == OfflineStatus.READY }?.localFile ?: cached.cover,
                )
            }.sortedByDescending { it.page.id }
        }
    }

    suspend fun entriesForWork(workId: Long): List<OfflineEntry> = withContext(Dispatchers.IO) {
        synchronized(lock) {
            val rows = dao.entries(workId)
            val states = offlineStates(manager, rows.map { it.downloadId }.toLongArray())
            // One system query for all rows of the work, then each row is merged by status(),
            // which may update ready flags.
            rows.map { status(it, states) }
        }
    }

    suspend fun retry(key: String): Boolean {
        // The row and the cached work are read in separate lock sections, and a missing one of
        // either makes the retry return false.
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
            // Batches are cancelled first so they cannot add new rows while pending ones are
            // removed; a null workId covers all works.
            batches.cancel(workId)
            val rows = dao.entries().filter { workId == null || it.workId == workId }
            val systemStates = offlineStates(manager, rows.map { it.downloadId }.toLongArray())
            // Rows not yet handed to the system (-1) or still active there are pending.
            val pending = rows.filter { row ->
                !row.ready && (row.downloadId == -1L || activeOfflineStatus(systemStates[row.downloadId]?.status))
            }
            removeRowsLocked(pending)
            pumpLocked()
            mutableChanges.tryEmit(Unit)
            // Returns the number of cancelled non-cover files, for example 3 tracks and a cover
            // give 3, and a zero count sends no analytics event.
            pending.count { it.kind != "cover" }.also { cancelled ->
                downloadEvent(AnalyticsEvent.DOWNLOAD_CANCEL, workId, cancelled)
            }
        }
    }

    suspend fun pendingProgress(): OfflineDownloadProgress = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // Only unfinished, non-cover rows are counted; an empty result returns the default
            // progress without querying the system.
            val rows = dao.entries().filter { it.kind != "cover" && !it.ready }
            if (rows.isEmpty()) return@synchronized OfflineDownloadProgress()
            val states = offlineStates(manager, rows.map { it.downloadId }.toLongArray())
            // Rows marked -2 and rows whose system download is no longer active count neither as
            // active nor as waiting.
            val activeRows = rows.mapNotNull { states[it.downloadId] }.filter { activeOfflineStatus(it.status) }
            val waiting = rows.count { it.downloadId == -1L }
            OfflineDownloadProgress(
                files = activeRows.size + waiting,
                bytes = activeRows.sumOf { it.downloadedBytes.coerceAtLeast(0L) },
                total = activeRows.sumOf { it.totalBytes.coerceAtLeast(0L) },
                unknownSize = waiting > 0 || activeRows.any { it.totalBytes <= 0L },
                active = activeRows.size,
                waiting = waiting,
            )
        }
    }

    suspend fun localUri(track: PlaybackTrack): String? = withContext(Dispatchers.IO) {
        synchronized(lock) {
            // The key is built as kind:workId:fileId, so only rows stored under that form are
            // found; a file URI is returned only when status() reports the file ready.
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
                    // Covers are removed without a DOWNLOAD_REMOVE event.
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
                // Keys are deduplicated and queried in chunks of 900 to stay below SQLite's limit
                // on bound parameters per statement.
                var rows = keys.distinct().chunked(900).flatMap { dao.entries(it) }
                val states = if (pendingOnly) {
                    offlineStates(manager, rows.map { it.downloadId }.toLongArray())
                } else {
                    emptyMap()
                }
                // With pendingOnly only downloads that have not finished are removed
                if (pendingOnly) {
                    // status() here uses the states loaded above, so ready, failed and -2 rows are
                    // kept.
                    rows = rows.filter {
                        setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED)
                            .contains(status(it, states).status)
                    }
                }
                // Each affected work and kind pair has its batch cancelled so it stops adding rows
                // that were just removed.
                rows.map { it.workId to it.kind }.distinct().forEach { (workId, kind) ->
                    batches.cancel(workId, kind)
                }
                removeRowsLocked(rows)
                rows.filter { it.kind != "cover" }.groupBy { it.workId }.forEach { (workId, group) ->
                    downloadEvent(
                        if (pendingOnly) AnalyticsEvent.DOWNLOAD_CANCEL else AnalyticsEvent.DOWNLOAD_REMOVE,
                        workId,
                        group.size,
                    )
                }
                // The queue is pumped even when nothing matched, but change is signalled only when
                // rows were removed.
                pumpLocked()
                if (rows.isNotEmpty()) mutableChanges.tryEmit(Unit)
            }
        }
    }

    internal fun downloadEvent(event: AnalyticsEvent, workId: Long?, count: Int) {
        // Zero counts are not tracked.
        if (count > 0) {
            AppTelemetry.track(event, AnalyticsProperties(workId = workId, count = count))
        }
    }

    private fun removeLocked(row: DownloadRow) {
        removeRowsLocked(listOf(row))
    }

    /**
     * Rows are deduplicated by key; the dao and DownloadManager removals run in one transaction,
     * while files and documents are deleted after it.
     */
    private fun removeRowsLocked(rows: List<DownloadRow>) {
        if (rows.isEmpty()) return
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
            // Only positive ids are real system downloads; -1 and -2 are queue markers and are
            // skipped.
            removed.map { it.downloadId }.filter { it > 0L }.distinct().chunked(900).forEach { ids ->
                manager.remove(*ids.toLongArray())
            }
        }
        val directory = files.directory()
        removed.forEach { row -> files.file(row.filename, directory)?.delete() }
        prunedWorks.forEach { pruneWorkDocument(it) }
    }

    /**
     * Merges a row with its system download into an OfflineEntry and writes a changed ready flag
     * back to the dao, so callers must hold lock; states, when given, avoids a separate
     * DownloadManager query.
     */
    internal fun status(row: DownloadRow, states: Map<Long, SystemDownloadState>? = null): OfflineEntry {
        val file = files.file(row.filename)
        var ready = row.ready && file?.isFile == true && file.length() > 0L
        var mapped = if (ready) OfflineStatus.READY else OfflineStatus.FAILED
        // A row marked ready whose file is now missing or empty becomes FAILED with this message.
        var failure = if (ready || !row.ready) null else "Файл удалён с устройства"
        // downloadId -1: waiting for a queue slot, -2: the system refused to enqueue
        if (!ready && row.downloadId == -1L) {
            mapped = OfflineStatus.QUEUED
            failure = "Ожидает очереди"
        } else if (!ready && row.downloadId == -2L) {
            failure = "Android не разрешил начать загрузку. Нажмите повтор."
        }
        // The system is asked only when the file is not ready and the row has a real download id.
        val systemState = if (ready || row.downloadId <= 0) null
        else if (states != null) states[row.downloadId]
        else offlineStates(manager, longArrayOf(row.downloadId))[row.downloadId]
        var progress = if (ready) file!!.length() else 0L
        var total = progress
        if (systemState != null) {
            progress = systemState.downloadedBytes.coerceAtLeast(0L)
            total = systemState.totalBytes.coerceAtLeast(0L)
            when (systemState.status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // A successful download still fails when the file is missing, empty or looks
                    // like HTML, since a server page then replaced the requested file.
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
                    // DownloadManager's named error codes get specific messages, and any other
                    // code from 400 to 599 is shown as the HTTP status itself.
                    failure = when (systemState.error) {
                        DownloadManager.ERROR_HTTP_DATA_ERROR -> "Сбой передачи данных"
                        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Недостаточно места"
                        DownloadManager.ERROR_CANNOT_RESUME -> "Сервер не дал продолжить загрузку"
                        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Ссылка недоступна на сервере"
                        in 400..599 -> "Сервер вернул HTTP ${systemState.error}"
                        else -> "Не удалось получить файл"
                    }
                }
            }
        }
        // Persisting the merged ready flag lets later calls treat a finished download as ready
        // without asking the system.
        if (ready != row.ready) dao.ready(row.key, ready)
        if (ready) {
            // A ready entry reports the real file size as both downloaded and total bytes.
            progress = file!!.length()
            total = progress
        }
        return OfflineEntry(
            key = row.key,
            workId = row.workId,
            title = row.title,
            kind = row.kind,
            fileId = row.fileId,
            format = row.format,
            mime = row.mime,
            sourceUrl = row.sourceUrl,
            status = mapped,
            downloadedBytes = progress,
            totalBytes = total,
            localFile = if (ready) file else null,
            addedAt = row.addedAt,
            message = failure,
        )
    }
}
