package ru.dorvolia.android.data.offline

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkBookFormat

/**
 * The reader's copy of a work's PDF; it is ready once a complete download was moved to [file].
 */
class OfflinePdf(val file: File) {
    val isReady: Boolean get() = file.isFile && file.length() > 0L
}

suspend fun OfflineStore.cachedPdfFor(book: WorkBook, format: WorkBookFormat): OfflinePdf =
    withContext(Dispatchers.IO) {
        OfflinePdf(File(File(app.cacheDir, "offline-pdf").apply { mkdirs() }, "${book.fileId}-${format.key}.pdf"))
    }

// fetch writes into a temporary file; only a successful fetch replaces the reader's copy.
suspend fun OfflineStore.withPdfTarget(pdf: OfflinePdf, fetch: suspend (File) -> ApiResult<Unit>): ApiResult<Unit> {
    val part = File(pdf.file.path + ".part")
    return try {
        val result = fetch(part)
        if (result is ApiResult.Success) {
            withContext(Dispatchers.IO) { check(part.renameTo(pdf.file)) { "PDF не сохранён" } }
        }
        result
    } finally {
        withContext(NonCancellable + Dispatchers.IO) { part.delete() }
    }
}
