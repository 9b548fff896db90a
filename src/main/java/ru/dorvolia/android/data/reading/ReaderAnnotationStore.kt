/*
 * Keeps reader annotations per owner in a Room database and pages through them by the key
 * (createdAt, id). Each write runs in a transaction that also records the change through `sync`,
 * in the same transaction. When a write changes rows, it bumps `revision`, and observers of
 * `changes` reload when that happens. `insert` is the shared merge path for add, import and
 * applied sync values. When a row with the same identity already exists, an incoming value
 * replaces its colour and note only if it is strictly newer and actually different.
 */
package ru.dorvolia.android.data.reading

import android.content.Context
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import ru.dorvolia.android.data.sync.SavedStateSource
import ru.dorvolia.android.data.sync.SavedValue
import java.io.InputStream

/**
 * `currentOwner` is read again on every call that uses the default owner, so switching it changes
 * which rows later calls see and touch.
 */
class ReaderAnnotationStore(context: Context, private val currentOwner: () -> String = { "guest" }) {
    private val database = ReaderAnnotationDatabase.open(context)
    private val dao = database.annotations()
    // The number is only a change counter, and it goes up only when a write reports affected rows.
    private val revision = MutableStateFlow(0L)
    val changes: StateFlow<Long> = revision.asStateFlow()

    internal val ownerKey: String
        get() = currentOwner()

    // Sync IDs have the form "annotation:<identity>" and the body is the annotation's JSON.
    // Applying a value bumps `revision` through the last lambda.
    internal val sync = SavedStateSource(
        database,
        database.savedSync(),
        "annotation",
        { owner ->
            all(owner).map {
                SavedValue(
                    "annotation:${it.identity}",
                    it.toJson().toString(),
                    it.modifiedAt,
                )
            }
        },
        { owner, saved ->
            val identity = saved.id.removePrefix("annotation:")
            // A null body means the value was deleted, so the local row with that identity is
            // removed if it exists.
            val body = saved.body
            if (body != null) {
                val value = ReaderAnnotation.fromJson(JSONObject(body))
                // The ID and the decoded body must name the same identity; if they don't, the
                // apply throws.
                require(value.identity == identity)
                // publish = false stops an incoming value from being recorded again as a local
                // change.
                insert(value, owner, publish = false)
            } else dao.byIdentity(identity, owner)?.let { dao.remove(it.id, owner) }
        },
        { revision.update { it + 1 } },
    )

    private suspend fun all(
        owner: String,
        kind: ReaderAnnotationKind? = null,
        bookId: Long? = null,
    ): List<ReaderAnnotation> = buildList {
        // The loop asks for each page after the last row of the previous one and stops on an empty
        // page. For example, pages of 50, 50 and 0 give 100 rows after three queries.
        var after: ReaderAnnotation? = null
        while (true) {
            val rows = dao.page(kind?.name, bookId, after?.createdAt, after?.id, owner)
                .map(ReaderAnnotationRow::annotation)
            addAll(rows)
            after = rows.lastOrNull() ?: break
        }
    }

    suspend fun get(id: String, owner: String = currentOwner()): ReaderAnnotation? = dao.get(id, owner)?.annotation()

    suspend fun edit(
        id: String,
        color: String?,
        note: String,
        owner: String = currentOwner(),
    ) {
        // The colour must be one of READER_HIGHLIGHT_COLORS or null, and the note is capped at
        // 8192 characters.
        require(color == null || color in READER_HIGHLIGHT_COLORS)
        require(note.length <= 8192)
        val changed = database.withTransaction {
            // A missing row yields 0, so `revision` is not bumped.
            val current = dao.get(id, owner)?.annotation() ?: return@withTransaction 0
            // The colour is kept only for QUOTE rows; other kinds store null. For example, with a
            // stored modifiedAt of 1000 and a clock at 900, the new time is 1001.
            dao.edit(
                id,
                if (current.kind == ReaderAnnotationKind.QUOTE) color else null,
                note,
                // Modification time must move forward even if the clock lags behind the stored value.
                maxOf(System.currentTimeMillis(), current.modifiedAt + 1),
                owner,
            ).also {
                // The row is read again after the edit, so sync records the stored values with
                // their new timestamp.
                dao.get(id, owner)?.annotation()?.let { annotation ->
                    sync.changed(owner, annotation.identity, annotation.toJson(), annotation.modifiedAt)
                }
            }
        }
        if (changed > 0) revision.update { it + 1 }
    }

    suspend fun page(
        kind: ReaderAnnotationKind? = null,
        bookId: Long? = null,
        after: ReaderAnnotation? = null,
        owner: String = currentOwner(),
    ): List<ReaderAnnotation> = dao.page(kind?.name, bookId, after?.createdAt, after?.id, owner).map(ReaderAnnotationRow::annotation)

    suspend fun booksPage(
        after: ReaderAnnotationBook? = null,
        bookId: Long? = null,
        owner: String = currentOwner(),
    ): List<ReaderAnnotationBook> = dao.booksPage(bookId, after?.updatedAt, after?.bookId, owner)

    suspend fun totals(bookId: Long? = null, owner: String = currentOwner()): ReaderAnnotationTotals =
        dao.totals(bookId, owner)

    suspend fun updateCover(bookId: Long, url: String) {
        // A URL that `readerPublicCover` rejects throws before anything is written.
        require(readerPublicCover(url) != null)
        database.withTransaction {
            // Only books that already have annotations for the current owner get a cover.
            if (dao.containsBook(bookId, currentOwner())) {
                dao.cover(ReaderAnnotationCover(bookId, url))
            }
        }
    }

    suspend fun add(value: ReaderAnnotation, owner: String = currentOwner()): Boolean =
        withContext(Dispatchers.IO) {
            // The value is round-tripped through JSON, so it goes through the same decoding as
            // imported and synced values.
            val stable = ReaderAnnotation.fromJson(value.toJson())
            database.withTransaction {
                insert(stable, owner)
            }.also { if (it) revision.update { value -> value + 1 } }
        }

    suspend fun save(owner: String, value: ReaderAnnotation): Boolean = add(value, owner)

    // The stored text is the book's own slice, so a saved quote always matches its selector.
    suspend fun saveQuote(
        value: ReaderAnnotation,
        book: ReaderBook,
        start: ReaderQuoteAnchor,
        end: ReaderQuoteAnchor,
    ): Boolean {
        require(value.text.length <= 65536)
        // The selector is built on Default, and the stored text is replaced by its exact slice.
        val selector = withContext(Dispatchers.Default) { captureReaderQuote(book, start, end, value.text) }
        return add(value.copy(text = selector.exact, quoteSelector = selector))
    }

    suspend fun remove(id: String, owner: String = currentOwner()) {
        val changed = database.withTransaction {
            // The sync deletion is recorded before the delete, while the row's identity can still
            // be read.
            dao.get(id, owner)?.annotation()?.let { sync.changed(owner, it.identity, null) }
            // Covers left without any annotations are deleted.
            dao.remove(id, owner).also { dao.removeOrphanCovers() }
        }
        if (changed > 0) revision.update { it + 1 }
    }

    suspend fun clear(kind: ReaderAnnotationKind, bookId: Long? = null, owner: String = currentOwner()): Int {
        // A bookId of 0 is rejected; null clears the kind across all books.
        require(bookId != 0L)
        return database.withTransaction {
            // Every matching row is loaded first so that each identity gets its own sync deletion
            // before the bulk delete.
            all(owner, kind, bookId).forEach { sync.changed(owner, it.identity, null) }
            dao.clear(kind.name, bookId, owner).also { dao.removeOrphanCovers() }
        }.also { if (it > 0) revision.update { value -> value + 1 } }
    }

    internal suspend fun importJson(input: InputStream, owner: String = currentOwner()): Int =
        withContext(Dispatchers.IO) {
            // The whole stream is imported in one transaction, so a failure anywhere rolls back
            // every row. The count includes both new rows and updated ones.
            database.withTransaction {
                var imported = 0
                ReaderAnnotationsJson.visitSuspending(input) { if (insert(it, owner)) imported++ }
                imported
            }
        }.also { if (it > 0) revision.update { value -> value + 1 } }

    private suspend fun insert(value: ReaderAnnotation, owner: String, publish: Boolean = true): Boolean {
        val existing = dao.byIdentity(value.identity, owner)
        if (existing != null) {
            // An existing row stored at 2000 skips an incoming value at 2000, and also skips one
            // at 2500 whose colour and note are unchanged.
            if (value.modifiedAt <= maxOf(existing.createdAt, existing.modifiedAt) ||
                value.colorKey == existing.colorKey &&
                value.note == existing.note
            ) return false
            // Only the colour, note and modifiedAt change; the text and other fields stay as first
            // stored.
            dao.edit(existing.id, value.colorKey, value.note, value.modifiedAt, owner)
            if (publish) sync.changed(owner, value.identity, value.toJson(), value.modifiedAt)
            return true
        }
        dao.insert(ReaderAnnotationEntity.from(value, owner))
        if (publish) sync.changed(owner, value.identity, value.toJson(), value.modifiedAt)
        // A cover is written only for newly inserted rows.
        value.coverUrl?.let { dao.cover(ReaderAnnotationCover(value.bookId, it)) }
        return true
    }
}
