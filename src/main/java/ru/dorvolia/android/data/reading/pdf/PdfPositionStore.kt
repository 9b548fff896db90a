/*
 * Keeps PDF reading positions and bookmarks per owner in a Room database, with an in-memory
 * pending cache of positions that reads merge by newest savedAt. Bookmark writes run in a
 * transaction, record the change in the bookmark sync source under "bookId:page", then bump
 * bookmarkRevision; toggle, remove and clear also prune stored covers. Position writes emit on
 * changes, and positions with negative book ids also go to a second sync source. Most public calls
 * switch to Dispatchers.IO and take the owner from currentOwner at call time.
 */
package ru.dorvolia.android.data.reading.pdf

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dorvolia.android.data.reading.ReaderAnnotationBook
import ru.dorvolia.android.data.reading.ReaderAnnotationTotals
import ru.dorvolia.android.data.reading.readerPublicCover
import ru.dorvolia.android.data.storage.BoundedCache
import ru.dorvolia.android.data.sync.SavedStateSource
import ru.dorvolia.android.data.sync.SavedValue
import ru.dorvolia.android.data.sync.pdfBookmarkFromSaved
import ru.dorvolia.android.data.sync.savedJson

// NaN and infinite values fall back instead of being clamped.
internal fun Float.safe(min: Float, max: Float, fallback: Float = 0f) =
    if (kotlin.math.abs(this) <= Float.MAX_VALUE) coerceIn(min, max) else fallback

/**
 * currentOwner is called afresh wherever a default owner is needed, so an owner change applies
 * from the next call.
 */
class PdfPositionStore(
    context: Context,
    private val currentOwner: () -> String = { "guest" },
) {
    internal val db = PdfPositionDatabase.open(context)
    private val covers = PdfBookmarkCovers(context)
    // Serialises toggle, remove, import, clear and ensureCover, so the cover work after each write
    // sees the bookmark set that write left; editBookmark and updateBook do not take it.
    private val bookmarkMutex = Mutex()
    // Latest in-memory positions keyed "owner:bookId", capped at 128 entries; every access here
    // holds synchronized(pending).
    internal val pending = BoundedCache<String, PdfRecord>(128)
    // With no replay and a one-slot buffer, tryEmit never suspends; a signal raised while one is
    // still buffered is dropped, which loses nothing because it carries no data.
    private val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: SharedFlow<Unit> = events.asSharedFlow()
    // A StateFlow skips equal values, so each bookmark change must produce a new number for
    // bookmarkChanges collectors to run again.
    internal val bookmarkRevision = MutableStateFlow(0L)
    val bookmarkChanges: StateFlow<Long> = bookmarkRevision.asStateFlow()
    internal val sync = SavedStateSource(
        db = db,
        dao = db.savedSync(),
        prefix = "pdf_bookmark",
        snapshot = { owner ->
            buildList {
                // Keyset paging: each query resumes after the last row's createdAt, bookId and
                // page, and an empty page ends the loop.
                var after: PdfBookmark? = null
                do {
                    val page = db.records().bookmarkPage(null, after?.createdAt, after?.bookId, after?.page, owner)
                    page.mapTo(this) { SavedValue("pdf_bookmark:${it.bookId}:${it.page}", it.savedJson().toString(), it.modifiedAt) }
                    after = page.lastOrNull()
                } while (after != null)
            }
        },
        apply = { owner, value ->
            val key = value.id.removePrefix("pdf_bookmark:")
            val body = value.body
            if (body == null) {
                // A null body is a deletion; key "12:3" removes page 3 of book 12, and "-5:3"
                // parses as book -5.
                db.records().removeBookmark(key.substringBefore(':').toLong(), key.substringAfter(':').toInt(), owner)
            } else {
                val item = pdfBookmarkFromSaved(JSONObject(body)).copy(owner = owner)
                // The id must agree with the body, so a value filed under another page throws
                // instead of overwriting that page.
                require(key == "${item.bookId}:${item.page}")
                db.records().bookmark(item)
            }
        },
        notify = { bookmarkRevision.update { it + 1 } },
    )
    // Syncs only positions with negative book ids, each stamped with its savedAt.
    internal val personalSync = SavedStateSource(
        db = db,
        dao = db.savedSync(),
        prefix = "personal_pdf_position",
        snapshot = { owner ->
            db.records().positions(owner).filter { it.bookId < 0 }.map {
                SavedValue("personal_pdf_position:${it.bookId}", personalPositionJson(it).toString(), it.position.savedAt)
            }
        },
        apply = { owner, value ->
            val toast = value.id.removePrefix("personal_pdf_position:").toLong()
            require(toast < 0)
            val body = value.body
            if (body == null) {
                db.records().removePosition(owner, toast)
            } else {
                val json = JSONObject(body)
                // The synced body has no options, so the owner's current options are kept, or
                // defaults when there is no row; savedAt comes from the value timestamp.
                val record = PdfRecord(
                    bookId = toast,
                    position = PdfPosition(
                        page = json.getInt("page"),
                        zoom = json.getDouble("zoom").toFloat(),
                        x = json.getDouble("x").toFloat(),
                        y = json.getDouble("y").toFloat(),
                        savedAt = value.updatedAt,
                    ),
                    options = db.records().get(toast, owner)?.options ?: PdfOptions(),
                    totalPages = json.getInt("totalPages"),
                    owner = owner,
                )
                // A body whose position normalized() would change, or with a negative page total,
                // throws instead of being stored.
                require(record.position == record.position.normalized() && record.totalPages >= 0)
                db.records().put(record)
            }
        },
        notify = { events.tryEmit(Unit) },
    )

    internal fun changed(value: PdfBookmark) {
        sync.changed(value.owner, "${value.bookId}:${value.page}", value.savedJson(), value.modifiedAt)
    }

    // Holds exactly the fields personalSync reads back; savedAt travels as the value timestamp
    // instead.
    internal fun personalPositionJson(record: PdfRecord): JSONObject = JSONObject()
        .put("page", record.position.page)
        .put("zoom", record.position.zoom)
        .put("x", record.position.x)
        .put("y", record.position.y)
        .put("totalPages", record.totalPages)

    // The copies and the guest clear commit together in one suspending Room transaction.
    internal suspend fun claimGuestPositions(owner: String): List<PdfRecord> = withContext(Dispatchers.IO) {
        db.withTransaction { claimGuestPositionsTransaction(owner) }
    }

    fun remember(record: PdfRecord) {
        synchronized(pending) {
            if (record.bookId == 0L) return
            // An older record for the same key is dropped: cached savedAt 2000 rejects 1500 but
            // accepts 2000; with no cached entry the owner test fails and the record goes through.
            if (record.owner == pending["${record.owner}:${record.bookId}"]?.owner && record.position.savedAt < pending["${record.owner}:${record.bookId}"]?.position?.savedAt ?: Long.MIN_VALUE) return
            val normalized = record.copy(
                position = record.position.normalized(),
                options = record.options.normalized(),
                totalPages = record.totalPages.coerceAtLeast(0),
            )
            // Only a changed normalized value is stored and signalled, so re-saving the same
            // position emits nothing.
            if (pending["${record.owner}:${record.bookId}"] != normalized) {
                pending["${record.owner}:${record.bookId}"] = normalized
                events.tryEmit(Unit)
            }
        }
    }

    suspend fun snapshot(ids: List<Long>): List<PdfRecord> = withContext(Dispatchers.IO) {
        val owner = currentOwner()
        // Duplicates are removed and ids queried 900 at a time, so 2000 ids take 3 queries; a
        // cached entry wins ties, and the result follows map order, not the order of ids.
        val saved = ids.distinct().chunked(900).flatMap { db.records().get(it, owner) }.associateBy { it.bookId }
        val result = saved.toMutableMap()
        synchronized(pending) {
            ids.forEach { id ->
                val value = pending["$owner:$id"] ?: return@forEach
                if (value.position.savedAt >= (result[id]?.position?.savedAt ?: Long.MIN_VALUE)) result[id] = value
            }
        }
        result.values.toList()
    }

    // Returns the stored row or the cached entry, whichever is newer with the cache winning ties,
    // normalized, or null if neither exists.
    suspend fun load(id: Long, owner: String = currentOwner()): PdfRecord? = withContext(Dispatchers.IO) {
        var saved = db.records().get(id, owner)
        synchronized(pending) {
            pending["$owner:$id"]?.let { value ->
                if (value.position.savedAt >= (saved?.position?.savedAt ?: Long.MIN_VALUE)) saved = value
            }
        }
        saved?.copy(position = saved.position.normalized(), options = saved.options.normalized())
    }

    suspend fun save(record: PdfRecord) {
        withContext(Dispatchers.IO) { savePosition(record) }
    }

    suspend fun mergeRemote(owner: String, records: List<PdfRecord>) {
        // Only positive ids are merged; a remote record is saved only if strictly newer, and its
        // options are replaced by the local ones or defaults.
        records.filter { it.bookId > 0 }.forEach { remote ->
            val current = load(remote.bookId, owner)
            if (current == null || current.owner != owner || remote.position.savedAt > current.position.savedAt)
                save(remote.copy(options = current?.options ?: PdfOptions(), owner = owner))
        }
    }

    fun bookmarks(id: Long, owner: String = currentOwner()): Flow<List<PdfBookmark>> =
        db.records().bookmarks(id, owner).distinctUntilChanged()

    suspend fun toggleBookmark(
        id: Long,
        position: PdfPosition,
        title: String = "",
        workId: Long = 0L,
        coverUrl: String? = null,
        owner: String = currentOwner(),
    ) {
        withContext(Dispatchers.IO) {
            // Inside one transaction a bookmark on the normalized page is removed if present,
            // otherwise created.
            bookmarkMutex.withLock {
                require(id != 0L)
                require(title.length <= 2048 && workId >= 0)
                val normalized = position.normalized()
                db.runInTransaction {
                    if (db.records().bookmark(id, normalized.page, owner) == null) {
                        // Negative book ids always get workId 0; the sync entry and the insert
                        // share the transaction, so they commit or roll back together.
                        PdfBookmark(id, normalized.page, normalized.zoom, normalized.x, normalized.y, createdAt = System.currentTimeMillis(), bookTitle = title, workId = if (id < 0) 0 else workId, coverUrl = readerPublicCover(coverUrl), owner = owner).also {
                            changed(it)
                            db.records().bookmark(it)
                        }
                    } else {
                        db.records().removeBookmark(id, normalized.page, owner)
                        // A null body tells sync the bookmark was deleted.
                        sync.changed(owner, "$id:${normalized.page}", null)
                    }
                }
                // Drops stored covers of books that no longer have any bookmark for this owner.
                covers.retain(db.records().bookmarkedBooks(owner).toSet())
                bookmarkRevision.update { it + 1 }
            }
        }
    }

    suspend fun removeBookmark(id: Long, page: Int, owner: String = currentOwner()) {
        withContext(Dispatchers.IO) {
            bookmarkMutex.withLock {
                db.withTransaction { removeBookmarkTransaction(id, page, owner) }
                covers.retain(db.records().bookmarkedBooks(owner).toSet())
                bookmarkRevision.update { it + 1 }
            }
        }
    }

    suspend fun editBookmark(id: Long, page: Int, note: String, owner: String = currentOwner()) {
        withContext(Dispatchers.IO) { editBookmarkBody(id, page, owner, note) }
    }

    suspend fun bookmark(id: Long, page: Int, owner: String = currentOwner()): PdfBookmark? =
        withContext(Dispatchers.IO) { db.records().bookmark(id, page, owner) }

    // Pass the last row of the previous page as after to get the next page; an empty list means
    // the end.
    suspend fun bookmarkPage(id: Long? = null, after: PdfBookmark? = null, owner: String = currentOwner()) =
        withContext(Dispatchers.IO) {
            db.records().bookmarkPage(id, after?.createdAt, after?.bookId, after?.page, owner)
        }

    suspend fun importBookmark(value: PdfBookmark, owner: String = currentOwner()): Boolean =
        withContext(Dispatchers.IO) {
            bookmarkMutex.withLock {
                val saved = db.withTransaction { importBookmarkRow(value, owner) }
                if (saved) bookmarkRevision.update { it + 1 }
                saved
            }
        }

    suspend fun booksPage(after: ReaderAnnotationBook? = null, bookId: Long? = null, owner: String = currentOwner()) =
        withContext(Dispatchers.IO) {
            // Blank titles get a placeholder built from the book id.
            db.records().booksPage(bookId, after?.updatedAt, after?.bookId, owner)
                .map { it.copy(title = it.title.ifBlank { "PDF · книга ${it.bookId}" }) }
        }
    suspend fun totals(owner: String = currentOwner()): ReaderAnnotationTotals =
        withContext(Dispatchers.IO) { db.records().totals(owner) }

    suspend fun clearBookmarks(id: Long? = null, owner: String = currentOwner()): Int =
        withContext(Dispatchers.IO) {
            bookmarkMutex.withLock {
                // Covers are pruned on every call, but the revision moves only when at least one
                // bookmark was deleted.
                val removed = db.withTransaction { clearBookmarksTransaction(id, owner) }
                covers.retain(db.records().bookmarkedBooks(owner).toSet())
                if (removed > 0) bookmarkRevision.update { it + 1 }
                removed
            }
        }
    suspend fun cover(id: Long): File? = covers.file(id)
    suspend fun ensureCover(id: Long, document: PdfDocument, owner: String = currentOwner()) {
        withContext(Dispatchers.IO) {
            bookmarkMutex.withLock {
                // A cover is made only for a book this owner has bookmarks list rows for, and the
                // revision moves only when covers.ensure returns true.
                if (db.records().booksPage(id, null, null, owner).isNotEmpty() && covers.ensure(id, document))
                    bookmarkRevision.update { it + 1 }
            }
        }
    }

    suspend fun updateBook(id: Long, title: String, workId: Long, coverUrl: String?, owner: String = currentOwner()) {
        withContext(Dispatchers.IO) {
            // Titles are cut to 2048 characters and negative ids get workId 0; the revision moves
            // only if a row was updated.
            if (db.records().updateBook(id, title.take(2048), if (id >= 0) workId else 0, readerPublicCover(coverUrl), owner) > 0)
                bookmarkRevision.update { it + 1 }
        }
    }

}
