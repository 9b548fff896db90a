/*
 * Keeps downloaded PDFs in one directory as "<id>.pdf", each with an optional "<id>.json" title
 * sidecar, and evicts the least recently modified ones beyond PDF_FILE_CACHE_LIMIT. Both public
 * calls run on the IO dispatcher under one mutex, so preparation, lookup, download and pruning
 * never interleave. The first locked call removes leftover ".part" downloads and orphaned
 * sidecars, then prunes. A download goes to a unique temp file, must contain a PDF signature, and
 * is then moved into place. File modification times record access order.
 */
@file:JvmName("PdfFileCacheKt")

package ru.dorvolia.android.data.reading.pdf

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dorvolia.android.data.network.ApiResult

/** Crash-safe, bounded, cancellation-safe app-private PDF cache. */
class PdfFileCache(
    private val directory: File,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    private var prepared = false
    /**
     * Last timestamp handed out. touch keeps timestamps strictly increasing, so a clock reading of
     * 1000 after 1000 gives 1001 and two accesses in the same millisecond still stay ordered.
     */
    private var lastAccess = 0L

    suspend fun cached(bookId: Long): CachedPdf? = withContext(Dispatchers.IO) {
        mutex.withLock { prepare(); cachedLocked(bookId) }
    }

    suspend fun get(
        bookId: Long,
        title: String,
        fetch: suspend (File) -> ApiResult<Unit>,
    ): ApiResult<CachedPdf> = withContext(Dispatchers.IO) {
        mutex.withLock {
            require(bookId > 0L)
            prepare()
            cachedLocked(bookId)?.let { return@withContext ApiResult.Success(it) }
            val temp = File(directory, "$bookId-${UUID.randomUUID()}.part")
            try {
                when (val fetched = fetch(temp)) {
                    is ApiResult.Failure -> return@withContext fetched
                    is ApiResult.Success -> coroutineContext.ensureActive()
                }
                if (!temp.isPdf()) return@withContext ApiResult.Failure("Вместо PDF получен другой файл.", false)
                // Pruning to one below the limit leaves room for the new file, so with 40 already
                // cached the oldest is evicted first.
                prune(PDF_FILE_CACHE_LIMIT - 1)
                val file = File(directory, "$bookId.pdf")
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                touch(file)
                val resolved = title.trim().take(512).ifBlank { "PDF" }
                runCatching { File(directory, "$bookId.json").writeText(JSONObject().put("title", resolved).toString()) }
                ApiResult.Success(CachedPdf(file, resolved))
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                // Failed pruning checks or a failed move end here. After a successful move the
                // temp path no longer exists, so the delete in finally has nothing to remove.
                ApiResult.Failure("Не удалось сохранить PDF в кеш. Проверьте свободное место.")
            } finally { temp.delete() }
        }
    }

    private fun prepare() {
        check(directory.isDirectory || directory.mkdirs())
        if (prepared) return
        directory.listFiles().orEmpty().filter { it.name.endsWith(".part") }.forEach(File::delete)
        directory.listFiles().orEmpty().filter { Regex("[1-9][0-9]*\\.json").matches(it.name) }
            .filterNot { File(directory, it.name.removeSuffix(".json") + ".pdf").isFile }
            .forEach(File::delete)
        // Seeds the counter from existing files, so new timestamps sort after them even if the
        // clock reads earlier.
        lastAccess = documents().maxOfOrNull(File::lastModified) ?: 0L
        prune(PDF_FILE_CACHE_LIMIT)
        prepared = true
    }

    private fun documents(): List<File> = directory.listFiles().orEmpty()
        .filter { it.isFile && Regex("[1-9][0-9]*\\.pdf").matches(it.name) }

    private fun prune(limit: Int) {
        val oldest = documents().sortedWith(compareBy(File::lastModified).thenBy(File::getName))
        // With 43 documents and a limit of 40, the three oldest are deleted, with ties broken by
        // name; with 40 or fewer, none are.
        oldest.take((oldest.size - limit).coerceAtLeast(0)).forEach { file ->
            check(file.delete()) { "Не удалось очистить кеш PDF" }
            File(directory, file.name.removeSuffix(".pdf") + ".json").delete()
        }
    }

    private fun touch(file: File) {
        lastAccess = maxOf(clock(), lastAccess + 1L)
        check(file.setLastModified(lastAccess))
    }

    private fun cachedLocked(id: Long): CachedPdf? {
        if (id <= 0L) return null
        val file = File(directory, "$id.pdf")
        if (!file.isFile) return null
        // Metadata sidecars are written only after PDF signature validation and the move of the PDF.
        // A missing or invalid sidecar is safe to keep; never delete the PDF on that basis.
        if (!file.isPdf()) { file.delete(); File(directory, "$id.json").delete(); return null }
        touch(file)
        val metadata = File(directory, "$id.json")
        val title = runCatching {
            // Empty sidecars or ones over 4096 bytes are skipped, and any read or parse error
            // falls back to the default title.
            if (metadata.length() in 1L..4096L) JSONObject(metadata.readText()).optString("title").trim().take(512) else ""
        }.getOrDefault("")
        return CachedPdf(file, title.ifBlank { "PDF" })
    }

    private fun File.isPdf(): Boolean = inputStream().use { input ->
        val buffer = ByteArray(1024)
        val read = input.read(buffer)
        // Only the first read chunk of up to 1024 bytes is searched. ISO-8859-1 maps each byte to
        // one char, and an empty file reads -1, which gives false.
        read > 0 && String(buffer, 0, read, Charsets.ISO_8859_1).contains("%PDF-")
    }
}

const val PDF_FILE_CACHE_LIMIT = 40
