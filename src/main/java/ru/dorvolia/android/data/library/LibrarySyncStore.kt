/*
 * Keeps each owner's library shelves in sync with a remote copy. Newer timestamps win, removals
 * are kept as tombstones, and each owner has a dirty list. Local edits call changed, which
 * advances the owner's clock and marks the id dirty. dirty gathers those ids into a
 * LibrarySyncState to send, merge applies what the remote returns, and acknowledge clears dirty
 * marks the remote has caught up with. The "guest" owner is never marked dirty, and claimGuest
 * folds its data into a real owner. Every suspend method runs on the IO dispatcher while holding
 * the shared lock.
 */
package ru.dorvolia.android.data.library

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LibrarySyncStore(
    private val database: LibraryDatabase,
    private val lock: Any,
    private val insertItem: (String, LibraryItem) -> Unit,
    private val notify: (String) -> Unit
) {
    private val dao = database.records()

    /**
     * Returns a value above the last stored clock even when the wall clock is behind. With stored
     * clock 1000 and current time 900, the result is 1001, and that value is stored.
     */
    fun nextClock(owner: String): Long =
        maxOf(System.currentTimeMillis(), (dao.meta(owner)?.clock ?: 0L) + 1L)
            .also { observeClock(owner, it) }

    fun changed(owner: String, shelf: LibraryShelf, id: String, time: Long, removed: Boolean) {
        // Shelves without a wire key, and ids the shelf rejects, are dropped with no clock,
        // tombstone or dirty write.
        if (!libraryWireKeys.containsKey(shelf) || !shelf.acceptsId(id)) return
        observeClock(owner, time)
        if (removed) writeRemoval(owner, shelf, id, time)
        if (owner != "guest") {
            // The dirty time never moves backwards, so an older change arriving after a newer one
            // keeps the newer time.
            dao.dirty(
                LibraryDirtyRecord(
                    owner,
                    shelf.name,
                    id,
                    maxOf(time, dao.changedAt(owner, shelf.name, id) ?: 0L)
                )
            )
        }
    }

    /**
     * The early return skips the transaction and both notifications when the guest has nothing to
     * hand over.
     */
    suspend fun claimGuest(owner: String): Unit = io {
        if (dao.all("guest").isEmpty() && dao.removals("guest").isEmpty()) return@io
        database.transaction {
            dao.all("guest").forEach { local ->
                val shelf = LibraryShelf.valueOf(local.shelf)
                val current = readItem(owner, shelf, local.id)
                val removedAt = removedAt(owner, shelf, local.id)
                // A guest item wins only if it is strictly newer than both the owner's copy and
                // the owner's tombstone. Either way, the guest copy is deleted below.
                if ((current == null || local.addedAt > current.addedAt) && local.addedAt > removedAt) {
                    insertItem(owner, local.item())
                    changed(owner, shelf, local.id, local.addedAt, false)
                }
                dao.remove("guest", local.shelf, local.id)
            }
            dao.removals("guest").forEach { local ->
                val shelf = LibraryShelf.valueOf(local.shelf)
                if (local.removedAt > removedAt(owner, shelf, local.id)) {
                    changed(owner, shelf, local.id, local.removedAt, true)
                    val current = readItem(owner, shelf, local.id)
                    // A missing owner item maps to Long.MAX_VALUE, so nothing is deleted. An
                    // existing item is deleted when it was added at or before the removal, so ties
                    // go to the removal.
                    if ((current?.addedAt ?: Long.MAX_VALUE) <= local.removedAt) {
                        dao.remove(owner, local.shelf, local.id)
                    }
                }
            }
            dao.clearRemovals("guest")
        }
        notify(owner)
        notify("guest")
    }

    suspend fun prepare(owner: String): Unit = io {
        if (owner == "guest") return@io
        database.transaction {
            val meta = dao.meta(owner) ?: LibraryMetaRecord(owner)
            if (!meta.initialized) {
                // First run for this owner: mark every existing item as changed so it gets synced
                dao.all(owner).forEach { local ->
                    val timestamp = local.addedAt.coerceAtLeast(1L)
                    dao.put(local.copy(addedAt = timestamp))
                    changed(owner, LibraryShelf.valueOf(local.shelf), local.id, timestamp, false)
                }
                // Meta is read again because changed has just raised the stored clock through
                // observeClock. Copying the earlier snapshot would write the old clock back.
                dao.meta((dao.meta(owner) ?: meta).copy(initialized = true))
            }
        }
    }

    /**
     * One id can appear in both maps when it has both a live item and a tombstone. The receiver
     * compares the two times.
     */
    suspend fun dirty(owner: String): LibrarySyncState = io {
        if (owner == "guest") return@io LibrarySyncState()
        val items = linkedMapOf<LibraryShelf, MutableList<LibraryItem>>()
        val removals = linkedMapOf<LibraryShelf, MutableMap<String, Long>>()
        dao.dirty(owner).forEach { local ->
            val shelf = LibraryShelf.valueOf(local.shelf)
            readItem(owner, shelf, local.id)?.let { item ->
                items.getOrPut(shelf) { mutableListOf() }.add(item)
            }
            // A tombstone time of 0 means no removal is recorded, so only positive times are sent.
            removedAt(owner, shelf, local.id).takeIf { it > 0L }?.let { removedAt ->
                removals.getOrPut(shelf) { mutableMapOf() }[local.id] = removedAt
            }
        }
        LibrarySyncState(items, removals)
    }

    suspend fun merge(owner: String, remote: LibrarySyncState): Unit = io {
        var changed = false
        database.transaction {
            remote.removals.forEach { (shelf, removals) ->
                removals.forEach { (id, removedAt) ->
                    if (removedAt > removedAt(owner, shelf, id)) {
                        writeRemoval(owner, shelf, id, removedAt)
                        observeClock(owner, removedAt)
                    }
                    readItem(owner, shelf, id)?.let { current ->
                        if (removedAt >= current.addedAt) {
                            dao.remove(owner, shelf.name, id)
                            changed = true
                        }
                    }
                    // Clears this id's dirty mark through removedAt, since the remote side already
                    // holds the state up to that time.
                    dao.clearThrough(owner, shelf.name, id, removedAt)
                }
            }
            remote.items.forEach { (shelf, items) ->
                items.forEach { remoteItem ->
                    val id = remoteItem.id
                    val localRemovalAt = removedAt(owner, shelf, id)
                    observeClock(owner, remoteItem.addedAt)
                    // A newer local removal wins; re-send it if the remote side doesn't know it yet
                    if (localRemovalAt >= remoteItem.addedAt && localRemovalAt > 0L) {
                        if (localRemovalAt > remote.removedAt(shelf, id)) {
                            changed(owner, shelf, id, localRemovalAt, true)
                        }
                        return@forEach
                    }
                    val current = readItem(owner, shelf, id)
                    // Equal timestamps leave both sides as they are. A strictly older remote copy
                    // re-marks the local item dirty so it is sent again.
                    if (current == null || remoteItem.addedAt > current.addedAt) {
                        insertItem(owner, remoteItem)
                        dao.clearThrough(owner, shelf.name, id, remoteItem.addedAt)
                        changed = true
                    } else if (current.addedAt > remoteItem.addedAt) {
                        changed(owner, shelf, id, current.addedAt, false)
                    }
                }
            }
        }
        // Only changes to local items notify. Updates that touch only tombstones or dirty marks do
        // not.
        if (changed) notify(owner)
    }

    suspend fun acknowledge(
        owner: String,
        sent: LibrarySyncState,
        confirmed: LibrarySyncState
    ): Unit = io {
        database.transaction {
            // Visits every id that appears in either sent map for each shelf.
            sent.items.keys.union(sent.removals.keys).forEach { shelf ->
                sent.items[shelf].orEmpty().map { it.id }
                    .union(sent.removals[shelf].orEmpty().keys)
                    .forEach { id ->
                        val sentItemAt = sent.item(shelf, id)?.addedAt ?: 0L
                        val sentRemovalAt = sent.removedAt(shelf, id)
                        val sentAt = maxOf(sentItemAt, sentRemovalAt)
                        val confirmedItemAt = confirmed.item(shelf, id)?.addedAt ?: 0L
                        val confirmedRemovalAt = confirmed.removedAt(shelf, id)
                        // The sent change is settled once the confirmed state has caught up with it
                        val settled = if (sentRemovalAt >= sentItemAt) {
                            confirmedRemovalAt >= sentAt || confirmedItemAt > sentAt
                        } else {
                            confirmedItemAt >= sentAt || confirmedRemovalAt >= sentAt
                        }
                        // Ids the remote has not caught up with stay dirty for the next round.
                        if (settled && sentAt > 0L) dao.clearThrough(owner, shelf.name, id, sentAt)
                    }
            }
        }
    }

    /**
     * The clock only grows, and the meta record is created on first use.
     */
    internal fun observeClock(owner: String, time: Long) {
        val meta = dao.meta(owner) ?: LibraryMetaRecord(owner)
        dao.meta(meta.copy(clock = maxOf(meta.clock, time)))
    }

    private fun writeRemoval(owner: String, shelf: LibraryShelf, id: String, time: Long) {
        val current = dao.removedAt(owner, shelf.name, id) ?: 0L
        dao.removal(
            LibraryRemovalRecord(
                owner,
                shelf.name,
                id,
                maxOf(time, current)
            )
        )
    }

    internal fun removedAt(owner: String, shelf: LibraryShelf, id: String): Long =
        dao.removedAt(owner, shelf.name, id) ?: 0L

    private fun readItem(owner: String, shelf: LibraryShelf, id: String): LibraryItem? =
        dao.item(owner, shelf.name, id)?.item()

    /**
     * The block runs inside synchronized on the shared lock, so it must not suspend. Running on IO
     * keeps the database calls off the caller's thread.
     */
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { synchronized(lock, block) }
}
