/*
 * Keeps a per-owner library of shelved items in a local database and emits the owner string on
 * changes after mutations that may alter that owner's shelves. Every read and write goes through
 * io, which switches to the IO dispatcher and holds one lock that is also handed to the sync
 * store, so the two serialize their work. Mutations take a logical clock from sync, write rows
 * inside a transaction and record each add or removal with sync, so imports and restores can
 * compare timestamps against removals.
 */
package ru.dorvolia.android.data.library

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class LibraryStore(context: Context) {
    private val database = LibraryDatabase.open(context)
    private val dao = database.records()
    private val lock = Any()
    private val analytics = LibraryAnalytics()
    /**
     * tryEmit never suspends; a slow collector can lag by 16 values before further notifications
     * are dropped.
     */
    private val mutableChanges = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val changes: SharedFlow<String> = mutableChanges.asSharedFlow()
    /**
     * Receives the database, the lock, insert and the emitter, so it can store rows through insert
     * and notify on its own.
     */
    internal val sync = LibrarySyncStore(database, lock, ::insert) { mutableChanges.tryEmit(it) }

    suspend fun list(owner: String, shelf: LibraryShelf) =
        io { dao.list(owner, shelf.name).map { it.item() } }

    suspend fun counts(owner: String) =
        io { dao.counts(owner).mapNotNull { c -> LibraryShelf.entries.firstOrNull { it.name == c.shelf }?.let { it to c.count } }.toMap() }

    suspend fun contains(owner: String, shelf: LibraryShelf, id: String) =
        io { dao.item(owner, shelf.name, id) != null }

    internal suspend fun exportPage(owner: String, shelf: LibraryShelf, after: LibraryItem?) =
        io { dao.page(owner, shelf.name, after?.addedAt, after?.id).map { it.item() } }

    suspend fun wasImported(owner: String, fingerprint: String) =
        io { dao.imported(owner, fingerprint) }

    /**
     * Returns true when the item ended up on the shelf. A deleted row is recorded as a removal;
     * otherwise the item is inserted stamped with the fresh clock instead of its own addedAt.
     * Analytics runs after the lock is released.
     */
    suspend fun toggle(owner: String, item: LibraryItem): Boolean {
        val changed = io {
            require(item.id.isNotBlank())
            database.transaction {
                val at = sync.nextClock(owner)
                val removed = dao.remove(owner, item.shelf.name, item.id) > 0
                if (!removed) insert(owner, item.copy(addedAt = at))
                sync.changed(owner, item.shelf, item.id, at, removed)
                !removed
            }.also { mutableChanges.tryEmit(owner) }
        }
        analytics.changed(item.shelf, item.id, item.workId, changed)
        return changed
    }

    suspend fun remove(owner: String, shelf: LibraryShelf, id: String) {
        io { database.transaction {
            val at = sync.nextClock(owner)
            dao.remove(owner, shelf.name, id)
            sync.changed(owner, shelf, id, at, true)
        }.also { mutableChanges.tryEmit(owner) } }
        analytics.changed(shelf, id, null, false)
    }

    suspend fun clear(owner: String, shelf: LibraryShelf): Int {
        val cleared = io {
            // Each removed row gets a removal record sharing one clock value before the bulk
            // delete; nothing is emitted or logged when dao.clear reports 0.
            database.transaction {
                val records = dao.list(owner, shelf.name)
                val at = sync.nextClock(owner)
                records.forEach { sync.changed(owner, shelf, it.id, at, true) }
                dao.clear(owner, shelf.name)
            }.also {
                if (it > 0) {
                    mutableChanges.tryEmit(owner)
                }
            }
        }
        if (cleared > 0) {
            analytics.changed(shelf, "", null, false, cleared)
        }
        return cleared
    }

    suspend fun resolveWorkArtwork(owner: String, workId: Long, imageUrl: String) = io {
        // Only positive work ids with http(s) URLs or root-relative paths are accepted; a change
        // is emitted only if a row was updated.
        if (workId > 0 && (
                imageUrl.startsWith("https://") ||
                    imageUrl.startsWith("http://") ||
                    imageUrl.startsWith('/')
                ) &&
            dao.artwork(owner, workId, imageUrl.take(2048)) > 0
        ) {
            mutableChanges.tryEmit(owner)
        }
    }

    suspend fun resolveWorkTitle(
        owner: String,
        workId: Long,
        title: String,
        author: String?,
        imageUrl: String?,
    ) = io {
        if (workId <= 0 || title.isBlank()) return@io
        val updated = database.transaction {
            // Work rows are keyed by the decimal work id on both works shelves; updated counts are
            // summed so one emit covers both.
            listOf(LibraryShelf.FAVORITE_WORKS, LibraryShelf.LATER_WORKS).sumOf {
                dao.title(
                    owner,
                    it.name,
                    workId.toString(),
                    title.take(500),
                    author?.take(500),
                    imageUrl?.take(2048),
                )
            }
        }
        if (updated > 0) mutableChanges.tryEmit(owner)
    }

    suspend fun importOnce(owner: String, fingerprint: String, items: List<LibraryItem>) =
        io {
            database.transaction {
                // An already recorded fingerprint makes the call return 0, though the change is
                // still emitted.
                if (dao.imported(owner, fingerprint)) return@transaction 0
                val count = items.count { item ->
                    if (item.id.isBlank()) return@count false
                    val current = dao.item(owner, item.shelf.name, item.id)
                    val removed = sync.removedAt(owner, item.shelf, item.id)
                    // Skips an item removed at or after its addedAt, or whose stored copy is as
                    // new or newer. Example: removed at 100, an item added at 90 is skipped; added
                    // at 150 with no newer row it is inserted.
                    if ((removed >= item.addedAt && removed > 0) ||
                        (current != null && item.addedAt <= current.addedAt)
                    ) {
                        return@count false
                    }
                    insert(owner, item)
                    sync.changed(owner, item.shelf, item.id, item.addedAt, false)
                    true
                }
                // Recorded even when nothing was inserted, so repeating importOnce with this
                // fingerprint does nothing.
                dao.imported(LibraryImportRecord(owner, fingerprint))
                count
            }.also { mutableChanges.tryEmit(owner) }
        }

    suspend fun resolveLegacyFile(owner: String, legacyId: String, verified: LibraryItem) = io {
        // Returns false and emits nothing without a legacy row; otherwise the verified item is
        // added unless present or removed at or after its addedAt, and the legacy row is deleted
        // either way.
        if (database.transaction {
                dao.item(owner, "FAVORITE_FILES", legacyId)
                    ?: return@transaction false
                val exists = dao.item(owner, "FAVORITE_FILES", verified.id) != null
                val removedAt = sync.removedAt(owner, verified.shelf, verified.id)
                if (!exists &&
                    (removedAt == 0L || verified.addedAt > removedAt)
                ) {
                    insert(owner, verified)
                    sync.changed(owner, verified.shelf, verified.id, verified.addedAt, false)
                }
                dao.remove(owner, "FAVORITE_FILES", legacyId)
                true
            }
        ) mutableChanges.tryEmit(owner)
    }

    internal suspend fun restoreClock(owner: String, itemCount: Int = 0) = io {
        database.transaction {
            // Returns the next clock value and reports one itemCount further to observeClock;
            // addExact throws on Long overflow. Example: clock 50 with 10 items reports 60.
            sync.nextClock(owner).also {
                sync.observeClock(owner, Math.addExact(it, itemCount.toLong()))
            }
        }
    }

    internal suspend fun restoreItems(owner: String, items: List<LibraryItem>) = io {
        database.transaction {
            // An existing row always wins and no fingerprint is kept; notification is left to
            // notifyRestored.
            items.count { item ->
                if (dao.item(owner, item.shelf.name, item.id) != null ||
                    sync.removedAt(owner, item.shelf, item.id) >= item.addedAt)
                    return@count false
                insert(owner, item)
                sync.changed(owner, item.shelf, item.id, item.addedAt, false)
                true
            }
        }
    }

    internal fun notifyRestored(owner: String) {
        mutableChanges.tryEmit(owner)
    }

    // Works without a real title get a placeholder title; long fields are truncated before storing.
    fun insert(owner: String, item: LibraryItem) {
        // Takes no lock itself; here it runs inside transactions. In the title test && binds
        // tighter than ||, so shelves other than the two works shelves keep any title, blank
        // included. syncJson over 8192 UTF-8 bytes is stored as null.
        dao.put(
            LibraryRecord(
                owner,
                item.shelf.name,
                item.id,
                item.title
                    .takeIf {
                        item.shelf !in setOf(
                            LibraryShelf.FAVORITE_WORKS,
                            LibraryShelf.LATER_WORKS,
                        ) ||
                            it.isNotBlank() &&
                            it != "Произведение" &&
                            !it.startsWith("Произведение №")
                    } ?: "Название уточняется",
                item.subtitle?.take(500),
                item.imageUrl?.take(2048),
                item.workId,
                item.kind?.take(30),
                item.addedAt,
                item.sourceUrl?.take(2048),
                item.syncJson?.takeIf { it.toByteArray(Charsets.UTF_8).size <= 8192 },
            )
        )
    }

    // Runs the block on the IO dispatcher while holding the store lock.
    private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) {
        // block is not a suspend lambda, so it cannot suspend while holding the lock shared with
        // sync.
        synchronized(lock) { block() }
    }
}
