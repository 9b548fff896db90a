package ru.dorvolia.android.data.offline

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ru.dorvolia.android.DorvoliaApplication

class OfflineStore(
    appContext: Context,
) {
    private val app = appContext.applicationContext
    private val dao = DorvoliaDatabase.get(app).offlineDao()
    private val files = OfflineFiles(app)
    private val lock = Any()
    private val exportsLock = Mutex()
    private val mutableChanges = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // Saves every pending export whose book file is ready to public storage, one at a time,
    // recording the result in the dao and reporting failures.
    suspend fun exportReadyBooks() {
        // Suspending lock so a second caller waits for this drain instead of saving the same
        // export twice.
        exportsLock.lock()
        try {
            while (true) {
                val ready = withContext(Dispatchers.IO) {
                    // The DAO is only touched under lock, and nothing inside it can suspend, so
                    // the save happens outside it.
                    synchronized(lock) {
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
                // Each pass must drop its export from pendingExports, whether saved or marked
                // failed; otherwise the loop picks it again.
                if (ready == null) break
                val (export, file) = ready
                try {
                    val uri = withContext(Dispatchers.IO) {
                        PublicBookFiles.save(app, file, export.filename, export.mime)
                    }
                    val actualFilename = withContext(Dispatchers.IO) {
                        // The recorded filename is the one read back from the saved uri.
                        PublicBookFiles.displayName(app, uri, export.filename)
                    }
                    withContext(Dispatchers.IO) {
                        synchronized(lock) {
                            dao.export(
                                export.copy(
                                    publicUri = uri,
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
                        synchronized(lock) { dao.export(export.copy(exportError = true)) }
                    }
                    val message = "Не удалось сохранить ${export.filename} в Downloads. " +
                        "Проверьте свободное место и повторите скачивание."
                    (app as? DorvoliaApplication)?.errors?.report(message)
                }
                // With one buffered slot and DROP_OLDEST, tryEmit never suspends and bursts
                // collapse into one signal.
                mutableChanges.tryEmit(Unit)
            }
        } finally {
            exportsLock.unlock()
        }
    }

}
