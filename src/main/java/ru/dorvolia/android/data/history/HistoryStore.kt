package ru.dorvolia.android.data.history

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.dorvolia.android.data.sync.SavedStateSource
import ru.dorvolia.android.data.sync.SavedValue
import ru.dorvolia.android.data.sync.historyFromSaved
import ru.dorvolia.android.data.sync.savedJson

class HistoryStore(context: Context) {
    private val database = HistoryDatabase.open(context)
    private val dao = database.records()
    private val lock = Any()
    /**
     * tryEmit never suspends. Once 16 emissions are waiting on a slow collector, further ones are
     * dropped.
     */
    private val mutableChanges = MutableSharedFlow<String>(extraBufferCapacity = 16)

    val changes: SharedFlow<String> = mutableChanges.asSharedFlow()

    internal val sync = SavedStateSource(
        database = database,
        changes = database.savedSync(),
        type = "history",
        load = { owner ->
            dao.list(owner).mapNotNull { it.entry() }.map { entry ->
                SavedValue("history:${entry.kind}:${entry.historyId}", savedJson(entry).toString(), entry.visitedAt)
            }
        },
        apply = { owner, value ->
            val id = value.id.removePrefix("history:")
            if (value.body == null) {
                // The key is "kind:historyId". The split is at the first ':', so a historyId may
                // itself contain colons.
                dao.remove(owner, id.substringBefore(':'), id.substringAfter(':'))
            } else {
                val entry = historyFromSaved(JSONObject(value.body))
                // A body whose kind or id differs from its key throws IllegalArgumentException.
                require(id == "${entry.kind}:${entry.historyId}")
                dao.put(toRecord(owner, entry))
            }
        },
        // A pending guest import is handed over to the owner it is applied for.
        afterApply = { owner ->
            if (dao.imported("guest")) {
                markLegacyImported(owner)
                dao.removeImport("guest")
                true
            } else false
        },
        onChange = { mutableChanges.tryEmit(it) }
    )

    suspend fun record(owner: String, entry: HistoryEntry) {
        io {
            if (!entry.isHistoryContent()) return@io
            database.transaction {
                put(owner, entry)
                dao.trim()
            }
            mutableChanges.tryEmit(owner)
        }
    }

    suspend fun list(owner: String): List<HistoryEntry> = io {
        dao.list(owner).mapNotNull { it.entry() }
    }

    suspend fun remove(owner: String, kind: HistoryKind, id: String) {
        io {
            val removed = database.transaction { removeInTransaction(owner, kind, id) }
            if (removed > 0) mutableChanges.tryEmit(owner)
        }
    }

    private fun removeInTransaction(owner: String, kind: HistoryKind, id: String): Int {
        // The tombstone is written even when no row exists to remove.
        sync.changed(owner, "$kind:$id", null)
        val removed = dao.remove(owner, kind.name, id)
        if (kind == HistoryKind.WORK) markLegacyImported(owner)
        return removed
    }

    suspend fun removeWork(owner: String, kind: HistoryKind, workId: Long) {
        io {
            if (workId <= 0) return@io
            val removed = database.transaction {
                // Tombstones are written before the bulk delete, while the matching ids can still
                // be listed.
                dao.list(owner)
                    .filter { it.kind == kind.name && it.workId == workId }
                    .forEach { sync.changed(owner, "${it.kind}:${it.id}", null) }
                val removed = dao.removeWork(owner, kind.name, workId)
                if (kind == HistoryKind.WORK) markLegacyImported(owner)
                removed
            }
            if (removed > 0) mutableChanges.tryEmit(owner)
        }
    }

    suspend fun clear(owner: String, kinds: Set<HistoryKind>) {
        io {
            if (kinds.isEmpty()) return@io
            database.transaction {
                val names = kinds.map(HistoryKind::name)
                dao.list(owner)
                    .filter { it.kind in names }
                    .forEach { sync.changed(owner, "${it.kind}:${it.id}", null) }
                dao.clear(owner, names)
                if (kinds.contains(HistoryKind.WORK)) markLegacyImported(owner)
            }
            // Emits even when nothing matched.
            mutableChanges.tryEmit(owner)
        }
    }

    private fun markLegacyImported(owner: String) {
        dao.imported(HistoryImportRecord(owner))
        dao.trimImports()
    }

    suspend fun legacyImported(owner: String): Boolean = io { dao.imported(owner) }

    suspend fun importLegacy(owner: String, entries: List<HistoryEntry>) {
        io {
            if (entries.isEmpty()) return@io
            val imported = database.transaction {
                // Legacy history is imported at most once per owner. Removing work entries also
                // sets this mark, which stops a later import from re-adding them.
                if (dao.imported(owner)) return@transaction false
                entries.filter { it.isHistoryContent() }
                    .sortedByDescending { it.visitedAt }
                    .take(400)
                    .forEach { entry ->
                        if (dao.visitedAt(owner, entry.kind.name, entry.historyId) == null &&
                            sync.removedAt(owner, "${entry.kind}:${entry.historyId}") < entry.visitedAt
                        ) {
                            put(owner, entry)
                        }
                    }
                markLegacyImported(owner)
                dao.trim()
                true
            }
            if (imported) mutableChanges.tryEmit(owner)
        }
    }

    internal suspend fun restoreEntries(owner: String, entries: List<HistoryEntry>): Int = io {
        database.transaction {
            // Counts only entries that are absent or strictly newer than the stored visit.
            val restored = entries.count { entry ->
                entry.isHistoryContent() && (dao.visitedAt(owner, entry.kind.name, entry.historyId)
                    ?.let { it < entry.visitedAt }
                    ?: true).also { changed -> if (changed) put(owner, entry) }
            }
            if (entries.any { it.kind == HistoryKind.WORK }) markLegacyImported(owner)
            dao.trim()
            restored
        }
    }

    /**
     * restoreEntries emits nothing, so callers signal here once restoring is done.
     */
    internal fun notifyRestored(owner: String) {
        mutableChanges.tryEmit(owner)
    }

    internal suspend fun importDorvoliaHistory(owner: String, entries: List<HistoryEntry>): Int = io {
        val added = database.transaction {
            // dao.count() takes no owner, so the cap is on the table as a whole. With 370 rows, at
            // most 30 entries are added. At 400 or more rows, none are.
            val limit = (400 - dao.count()).coerceAtLeast(0)
            entries.filter { it.isHistoryContent() && it.visitedAt > 0 }
                .filter { sync.removedAt(owner, "${it.kind}:${it.historyId}") < it.visitedAt }
                .filter { dao.visitedAt(owner, it.kind.name, it.historyId) == null }
                .distinctBy { it.kind to it.historyId }
                .sortedByDescending { it.visitedAt }
                .take(limit)
                .count { entry -> put(owner, entry); true }
        }
        if (added > 0) mutableChanges.tryEmit(owner)
        added
    }

    suspend fun resolveWorkArtwork(owner: String, workId: Long, imageUrl: String) {
        io {
            // Emits only when a row was actually updated.
            if (dao.artwork(owner, workId, imageUrl.take(2048)) > 0) mutableChanges.tryEmit(owner)
        }
    }

    suspend fun artworkForWork(owner: String, workId: Long): String? = io { dao.artwork(owner, workId) }

    private fun put(owner: String, entry: HistoryEntry) {
        val current = dao.visitedAt(owner, entry.kind.name, entry.historyId) ?: 0L
        // An older visit never overwrites a newer one. An equal visitedAt still rewrites the row
        // and the sync value.
        if (entry.visitedAt < current) return
        dao.put(toRecord(owner, entry))
        // The sync change is recorded inside the caller's transaction, so it is rolled back
        // together with the row.
        sync.changed(owner, "${entry.kind}:${entry.historyId}", savedJson(entry), entry.visitedAt)
    }

    private fun toRecord(owner: String, entry: HistoryEntry) = HistoryRecord(
        owner = owner,
        kind = entry.kind.name,
        id = entry.historyId,
        title = entry.title.take(500),
        subtitle = entry.subtitle?.take(500),
        imageUrl = entry.imageUrl?.take(2048),
        workId = entry.workId,
        fileId = entry.fileId,
        url = (entry.url ?: entry.id.takeIf { entry.kind == HistoryKind.BIBLE && entry.id != "bible" })?.take(2048),
        visitedAt = entry.visitedAt
    )

    /**
     * Every store call runs on the IO dispatcher under one lock, so reads and writes never
     * interleave. synchronized blocks that IO thread while another call holds the lock.
     */
    private suspend fun <T> io(block: () -> T) = withContext(Dispatchers.IO) { synchronized(lock, block) }

}
