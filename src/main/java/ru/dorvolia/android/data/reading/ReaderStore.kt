/*
 * Keeps downloaded books as JSON files in a private directory, with one database row per book
 * holding its file name, version, etag, size, pin flag and timestamps, and hands reading positions
 * to ReaderPositionStore over the same database. Cache operations run through io, which moves them
 * to the IO dispatcher and holds database.lock, so they are serialized against one another. The
 * first cache read, listing or save runs a one-time cleanOrphans pass. Saving writes the new file
 * first, then replaces the row in a transaction, and deletes replaced or evicted files only after
 * the commit.
 */
package ru.dorvolia.android.data.reading

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ReaderStore(
    context: Context,
) {
    /**
     * Set after the first cleanOrphans pass; it is read and written only inside io, under
     * database.lock.
     */
    private var cleaned = false
    private val database = ReaderDatabase.open(context)
    private val dao = database.records()
    private val directory =
        File(context.applicationContext.filesDir, "reader-books")
    internal val positions = ReaderPositionStore(database)
    val changes = positions.changes
    val remoteChanges = positions.remoteChanges

    suspend fun bookProgress(
        owner: String,
        ids: List<Long>,
    ): List<ReaderProgress> =
        io {
            // Repeated ids are queried once, and each query gets at most 900 ids: 2000 distinct
            // ids become queries of 900, 900 and 200.
            ids.distinct().chunked(900).flatMap { chunk ->
                dao.bookProgress(owner, chunk)
            }.map(ReaderPositionRecord::value)
        }

    suspend fun workProgress(owner: String): Map<Long, ReaderProgress> =
        io {
            buildMap {
                // For each positive workId this keeps the record with the largest updatedAt; the
                // -1 default lets the first record win, and on a tie the earlier record stays
                // because the comparison is strict.
                dao.workProgress(owner).forEach { record ->
                    if (record.workId > 0 &&
                        record.value.updatedAt >
                        (get(record.workId)?.updatedAt ?: -1L)
                    ) {
                        put(record.workId, record.value)
                    }
                }
            }
        }

    suspend fun cached(bookId: Long): ReaderCachedBook? =
        io {
            cleanOrphans()
            val saved = dao.document(bookId) ?: return@io null
            // This is null when the file is missing, unreadable or out of size range, or when the
            // parsed book's id or version disagrees with the row; only a matching read refreshes
            // usedAt.
            val book =
                readFile(saved.fileName)
                    ?.takeIf {
                        it.bookId == bookId && it.version == saved.version
                    }?.also {
                        dao.used(bookId, System.currentTimeMillis())
                    } ?: return@io null
            ReaderCachedBook(
                book = book,
                etag = saved.etag,
                pinned = saved.pinned,
            )
        }

    suspend fun save(
        book: ReaderBook,
        etag: String?,
        pin: Boolean = false,
    ): Boolean =
        io {
            persist(book, etag, pin)
        }

    suspend fun pin(
        bookId: Long,
        version: String,
        value: Boolean,
    ): Boolean =
        io {
            // True only when the DAO reports exactly one changed row for this book and version.
            dao.pin(bookId, version, value) == 1
        }

    suspend fun isPinned(bookId: Long): Boolean =
        io {
            dao.document(bookId)?.pinned == true
        }

    internal suspend fun metadata(bookId: Long): ReaderCacheMetadata? =
        io {
            dao.document(bookId)?.let { saved ->
                val file = safeFile(saved.fileName)
                ReaderCacheMetadata(
                    version = saved.version,
                    etag = saved.etag,
                    pinned = saved.pinned,
                    available =
                        file?.takeIf(File::isFile)?.length()?.let { size ->
                            size in 1..MAX_BOOK_BYTES.toLong()
                        } == true,
                )
            }
        }

    suspend fun listOfflineBooks(): List<ReaderSavedBook> =
        io {
            cleanOrphans()
            dao.offline().map { saved ->
                val file = safeFile(saved.fileName)
                ReaderSavedBook(
                    bookId = saved.bookId,
                    workId = saved.workId,
                    title = saved.title,
                    author = saved.author,
                    totalChapters = saved.totalChapters,
                    sizeBytes = file?.length() ?: 0L,
                )
            }
        }

    suspend fun removeOffline(bookId: Long) =
        io {
            val saved = dao.document(bookId)
            // The row is read before it is deleted so the file can be removed afterwards; if the
            // transaction throws, the file stays.
            database.transaction {
                dao.removeDocument(bookId)
            }
            deleteFile(saved?.fileName)
        }

    suspend fun loadProgress(
        owner: String,
        bookId: Long,
    ): ReaderProgress? = positions.load(owner, bookId)

    suspend fun saveProgress(
        owner: String,
        value: ReaderProgress,
        advanceClock: Boolean = false,
    ): Boolean = positions.save(owner, value, advanceClock)

    private fun persist(
        book: ReaderBook,
        etag: String?,
        pin: Boolean,
    ): Boolean {
        val payload = book.payloadJson.toByteArray(Charsets.UTF_8)
        // Nothing is written when the payload exceeds 32 MiB or the directory cannot be created.
        if (payload.size > MAX_BOOK_BYTES) return false
        if (!directory.isDirectory && !directory.mkdirs()) return false
        cleanOrphans()
        // A random UUID gives each save a fresh name, so the book's previous file stays intact
        // until the new row commits.
        val fileName = "book-${book.bookId}-${UUID.randomUUID()}.json"
        val atomic = AtomicFile(File(directory, fileName))
        var output = atomic.startWrite()
        try {
            output.write(payload)
            atomic.finishWrite(output)
        } catch (error: Exception) {
            // Discards the partial write before rethrowing.
            atomic.failWrite(output)
            throw error
        }
        val obsolete = mutableListOf<String?>()
        try {
            // Pinning is sticky: a save without pin keeps an earlier pin, and trimCache exempts
            // this book so the save cannot evict itself.
            database.transaction {
                val previous = dao.document(book.bookId)
                obsolete += previous?.fileName
                val now = System.currentTimeMillis()
                dao.document(
                    ReaderDocumentRecord(
                        bookId = book.bookId,
                        workId = book.workId,
                        version = book.version,
                        title = book.title,
                        author = book.author,
                        totalChapters = book.chapters.size,
                        fileName = fileName,
                        byteSize = payload.size.toLong(),
                        etag = etag,
                        pinned = pin || previous?.pinned == true,
                        checkedAt = now,
                        usedAt = now,
                    ),
                )
                obsolete += trimCache(book.bookId)
            }
        } catch (error: Throwable) {
            // A failed transaction leaves the old row and file in place, so only the new file is
            // removed.
            atomic.delete()
            throw error
        }
        obsolete.forEach(::deleteFile)
        return true
    }

    private fun readFile(name: String): ReaderBook? =
        try {
            safeFile(name)?.takeIf { it.isFile && it.length() in 1..MAX_BOOK_BYTES.toLong() }
                ?.readText(Charsets.UTF_8)
                ?.let { parseReaderBook(JSONObject(it)) }
        } catch (_: Exception) {
            // Any read or JSON error is treated as a cache miss.
            null
        }

    // Runs once: trims the cache and removes book files that no record refers to.
    private fun cleanOrphans() {
        if (cleaned) return
        // -1L is the exempt id here because no particular book is being saved.
        val obsolete = database.transaction { trimCache(-1L) }
        obsolete.forEach(::deleteFile)
        val known = dao.files().toSet()
        // Only files matching the book naming pattern are removed, with AtomicFile's .bak and .new
        // suffixes stripped before checking against known names, so unrelated files survive.
        directory.listFiles()
            .orEmpty()
            .filter { file ->
                file.name.removeSuffix(".bak").removeSuffix(".new") !in known
            }.filter { file ->
                file.name.matches(Regex("book-[0-9]+-[a-f0-9-]+\\.json(\\.new|\\.bak)?"))
            }.forEach(File::delete)
        cleaned = true
    }

    /**
     * Walks rows in the order dao.cache() returns them and evicts each non-exempt row while total
     * bytes exceed 100 MiB or the count exceeds 64; with 65 small rows only the first eligible one
     * goes. The returned names are deleted by the caller after the commit.
     */
    private fun trimCache(currentId: Long): List<String> {
        val rows = dao.cache()
        var bytes = rows.sumOf { row -> row.byteSize.toLong() }
        var books = rows.size
        return buildList {
            for (row in rows) {
                if (row.bookId == currentId ||
                    bytes <= MAX_CACHE_BYTES &&
                    books <= MAX_CACHE_BOOKS
                ) {
                    continue
                }
                dao.removeDocument(row.bookId)
                bytes -= row.byteSize
                books -= 1
                add(row.fileName)
            }
        }
    }

    /**
     * Only names like book-<digits>-<hex>.json are accepted, so a stored name cannot contain a
     * path separator.
     */
    private fun safeFile(name: String?): File? =
        name?.takeIf { it.matches(Regex("book-[0-9]+-[a-f0-9-]+\\.json")) }
            ?.let { File(directory, it) }

    private fun deleteFile(name: String?) {
        try {
            safeFile(name)?.delete()
        } catch (_: Exception) {
        }
    }

    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) {
            // The block runs while holding database.lock, the same monitor any other code
            // synchronizing on it uses.
            synchronized(database.lock, block)
        }

    private companion object {
        private const val MAX_BOOK_BYTES = 32 * 1024 * 1024
        private const val MAX_CACHE_BYTES = 100 * 1024 * 1024
        private const val MAX_CACHE_BOOKS = 64
    }
}
