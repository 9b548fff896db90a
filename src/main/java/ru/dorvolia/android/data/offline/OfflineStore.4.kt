package ru.dorvolia.android.data.offline

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkBookFormat
import ru.dorvolia.android.data.work.WorkPage

class OfflineStore {
    // Ставит временный PDF в очередь загрузки, ждёт, пока его запись станет
    // готовой, копирует файл в target и в любом случае снимает резерв чтения.
    suspend fun fetchPdfForReading(
        page: WorkPage,
        book: WorkBook,
        format: WorkBookFormat,
        target: File,
        progress: (Long, Long?) -> Unit,
    ): ApiResult<Unit> {
        // Failing here returns before any reservation is made, so the finally block below has
        // nothing to undo.
        val asset =
            OfflineAsset.book(page.id, book, format)
                ?: return ApiResult.Failure("Некорректный адрес PDF.", false)
        // The key joins page id and file id, so repeated requests for the same file share one
        // temporary entry.
        val temporaryAsset =
            asset.copy(key = "pdf-cache:${page.id}:${book.fileId}", kind = "pdf-cache")
        // Перед новой загрузкой убираем прежние временные PDF и помечаем этот как читаемый.
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                cleanTemporaryPdfs()
                readingPdfs.add(temporaryAsset.key)
            }
        }
        return try {
            if (enqueue(page, temporaryAsset)) {
                OfflineDownloadService.start(app)
            }
            currentCoroutineContext().ensureActive()

            var snapshot = entriesForWork(page.id)
            // Polls every 500 ms with no timeout; exits only on READY, FAILED, a vanished entry,
            // or cancellation.
            while (true) {
                // A missing entry means it was removed elsewhere, so this is reported as
                // cancellation.
                val initial =
                    snapshot.firstOrNull { it.key == temporaryAsset.key }
                        ?: return@fetchPdfForReading ApiResult.Failure("Загрузка PDF отменена.")
                if (initial.status == OfflineStatus.FAILED) {
                    return ApiResult.Failure(initial.message ?: "Не удалось загрузить PDF.")
                }
                progress(initial.downloadedBytes, initial.totalBytes)
                when (initial.status) {
                    OfflineStatus.READY -> {
                        withContext(Dispatchers.IO) {
                            copyEntryTo(initial, target)
                        }
                        return ApiResult.Success(Unit)
                    }

                    else -> delay(500)
                }
                // A cancellation thrown here still passes through finally, which removes the
                // temporary entry.
                currentCoroutineContext().ensureActive()
                snapshot = entriesForWork(page.id)
            }
        } finally {
            // Снимаем временную загрузку даже при отмене вызывающей корутины.
            withContext(NonCancellable + Dispatchers.IO) {
                synchronized(lock) {
                    // The entry is re-read under the lock because the snapshot may be stale; it is
                    // null if already removed.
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
}
