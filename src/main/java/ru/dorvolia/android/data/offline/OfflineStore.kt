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
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.storage.AtomicJsonFiles
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkBookFormat
import ru.dorvolia.android.data.work.WorkPage

class OfflineStore(context: Context) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    private val database = OfflineDatabase.open(app)
    private val dao = database.records()
    private val files = OfflineFiles(app)
    private val documents = AtomicJsonFiles(app, "offline-work-documents")
    private val lock = Any()
    private val batches = OfflineBatchGuard()
    private val readingPdfs = mutableSetOf<String>()
    private var readerActive = 0
    private var readerWaiting = 0
    private var temporaryPdfsCleaned = false
    private var documentsCleaned = false
    /**
     * The extra buffer lets tryEmit succeed without suspending while collectors are busy. Past
     * eight pending signals it returns false and that signal is dropped.
     */
    private val mutableChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val changes: SharedFlow<Unit> = mutableChanges.asSharedFlow()
    private val exportsLock = Mutex()
    /**
     * The emit on subscription gives each new collector the current list at once. Conflate drops
     * change signals that arrive while the list is being read.
     */
    val publicDownloads: Flow<List<PublicBookDownload>> = changes.onSubscription { emit(Unit) }
        .conflate()
        .map { publicDownloads() }
        .catch {
            // Cancellation is rethrown so a cancelled collector is not turned into an error report
            // and an empty list.
            if (it is CancellationException) throw it
            (app as? DorvoliaApplication)?.errors?.report("Не удалось прочитать сохранённые загрузки.")
            emit(emptyList())
        }

    suspend fun enqueuePublicBook(
        page: WorkPage,
        book: WorkBook,
        format: WorkBookFormat,
    ): Boolean {
        val asset = OfflineAsset.book(page.id, book, format) ?: return false
        val exported = withContext(Dispatchers.IO) {
            // The lock makes the read of the export state and the write of the new target one step
            // for callers sharing it.
            synchronized(lock) {
                val state = dao.export(asset.key)
                // The file is kept only when an earlier export has a uri and that file still
                // exists.
                val kept = state?.uri?.let { PublicBookFiles.exists(app, it) } == true
                val target = if (kept) {
                    state.copy(published = false)
                } else {
                    PublicBookExport(
                        key = asset.key,
                        filename = publicBookFilename(book.title, format.key),
                        kind = asset.mime,
                        // A pending export keeps its earlier choice; otherwise the source goes
                        // only when no offline entry exists for the asset.
                        removeSource = when {
                            state != null && state.uri == null -> state.removeSource
                            dao.entry(asset.key) != null -> false

                            else -> true
                        },
                    )
                }
                dao.export(target)
                kept
            }
        }
        // A kept file needs no new download or export work, only a change signal.
        if (exported) {
            mutableChanges.tryEmit(Unit)
            return true
        }
        enqueueBook(page, book, format)
        PublicBookExportWorker.enqueue(app)
        mutableChanges.tryEmit(Unit)
        return true
    }
}
