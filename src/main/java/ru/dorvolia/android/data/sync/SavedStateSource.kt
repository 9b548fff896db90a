/*
 * Keeps a per-owner saved_sync table in step with account sync for the items under one prefix. A
 * row with a null body records a deletion. changed stores local edits, marks non-guest rows dirty
 * and emits on savedStateChanges. dirty exports those rows, and merge applies incoming values and
 * clears dirty flags once the server holds the same version. prepare seeds an owner from the
 * snapshot callback once, and claimGuest moves guest rows to a signed-in user.
 */
package ru.dorvolia.android.data.sync

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.flow.MutableSharedFlow
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal const val savedItemsKey = "dorvolia_saved_items"

/**
 * Emits the owner whose rows changed. The 64-slot buffer lets tryEmit return without suspending,
 * and once the buffer is full, the value is dropped.
 */
internal val savedStateChanges = MutableSharedFlow<String>(extraBufferCapacity = 64)

/**
 * The composite key allows one row per id for each owner, and body stays nullable so a deletion
 * can be recorded.
 */
internal fun createSavedSync(db: SupportSQLiteDatabase) = db.execSQL(
    "CREATE TABLE IF NOT EXISTS saved_sync (owner TEXT NOT NULL,id TEXT NOT NULL,body TEXT," +
        "updatedAt INTEGER NOT NULL,dirty INTEGER NOT NULL,PRIMARY KEY(owner,id))",
)

internal fun savedSyncMigration(from: Int, to: Int) = object : Migration(from, to) {
    override fun migrate(db: SupportSQLiteDatabase) = createSavedSync(db)
}

class SavedStateSource(
    private val db: RoomDatabase,
    private val dao: SavedSyncDao,
    private val prefix: String,
    private val snapshot: suspend (String) -> List<SavedValue>,
    private val apply: suspend (String, SavedValue) -> Unit,
    private val notify: (String) -> Unit,
    private val claimMetadata: (String) -> Boolean = { _ -> false }
) {
    // Returns the deletion time if the row is a deletion marker, and 0 if the item is live or has
    // no row.
    fun removedAt(owner: String, id: String): Long = dao.get(owner, "$prefix:$id")?.takeIf { it.body == null }?.updatedAt ?: 0L
    fun changed(owner: String, id: String, body: JSONObject?, time: Long = System.currentTimeMillis()) {
        val key = "$prefix:$id"
        val current = dao.get(owner, key)
        val next = body?.toString()
        // An unchanged body writes nothing, so no dirty flag is set and nothing is emitted.
        if (current != null && current.body == next) return
        // The time is pushed past the stored one so every new version is newer: a stored 1000 and
        // a clock reading of 900 give 1001. Guest rows are never dirty.
        dao.put(SavedSyncRecord(owner, key, next, maxOf(time, (current?.updatedAt ?: 0L) + 1), owner != "guest"))
        savedStateChanges.tryEmit(owner)
    }
    private suspend fun seed(owner: String) {
        // A record keyed by the bare prefix marks the owner as already seeded.
        if (dao.get(owner, prefix) != null) return
        // Existing rows win over the snapshot, so seeding never overwrites a change already
        // recorded.
        snapshot(owner).forEach { value ->
            if (dao.get(owner, value.id) == null) dao.put(SavedSyncRecord(owner, value.id, value.body, value.updatedAt, owner != "guest"))
        }
        // The marker is written as not dirty, so dirty() never exports it even though its id
        // matches the prefix pattern.
        dao.put(SavedSyncRecord(owner, prefix, null, 0L, false))
    }
    suspend fun prepare(owner: String) = withContext(Dispatchers.IO) {
        // Seeding and its marker commit together, so a partly seeded owner is never marked as
        // done.
        db.withTransaction { seed(owner) }
    }
    suspend fun dirty(owner: String): List<AccountValue> = withContext(Dispatchers.IO) {
        // Guests have nothing to upload, so an empty list is returned for them.
        if (owner == "guest") emptyList() else dao.dirty(owner, prefix).map { it.value().account() }
    }
    suspend fun claimGuest(owner: String) = withContext(Dispatchers.IO) {
        // Only owners starting with "user:" may claim guest data; any other owner throws
        // IllegalArgumentException.
        require(owner.startsWith("user:"))
        var changed = false
        db.withTransaction {
            changed = claimMetadata(owner)
            seed("guest")
            seed(owner)
            // Only prefixed item rows move, and the bare seeding marker stays with the guest.
            dao.all("guest").filter { it.id.startsWith("$prefix:") }.forEach { guest ->
                changed = true
                val target = dao.get(owner, guest.id)
                // The guest row wins when the user has no row, when the guest row is newer, or
                // when a guest deletion ties with a live user value: a guest deletion at 500 beats
                // a user body at 500.
                if (target == null || guest.updatedAt > target.updatedAt || guest.updatedAt == target.updatedAt && guest.body == null && target.body != null) {
                    apply(owner, guest.value())
                    // Copied rows are marked dirty so the user's next upload carries them.
                    dao.put(guest.copy(owner = owner, dirty = true))
                }
                // The guest side is always cleared, whether or not it won, and is applied as a
                // deletion for "guest".
                apply("guest", guest.value().copy(body = null))
                dao.remove("guest", guest.id)
            }
        }
        // Notifications run only after the transaction has committed.
        if (changed) {
            notify(owner)
            notify("guest")
        }
    }
    suspend fun merge(owner: String, values: List<AccountValue>) = withContext(Dispatchers.IO) {
        var changed = false
        db.withTransaction {
            // A body that is not valid JSON throws and rolls back the whole transaction.
            values.filter { it.key == "dorvolia_saved_items" && it.id.startsWith("$prefix:") }.forEach { account ->
                val payload = JSONObject(account.body)
                // The payload wraps the item as deleted plus value, and a deleted entry becomes a
                // null body.
                val body = if (payload.getBoolean("deleted")) null else payload.getJSONObject("value").toString()
                val current = dao.get(owner, account.id)
                // An incoming value is stale if it is older than the local row. At an equal time
                // it is stale too, unless it deletes a live local row: incoming deleted at 700
                // against a local body at 700 is applied.
                val stale = current != null && account.updatedAt <= current.updatedAt &&
                    (account.updatedAt != current.updatedAt || body != null || current.body == null)
                if (!stale) {
                    val value = SavedValue(account.id, body, account.updatedAt)
                    apply(owner, value)
                    // Server values are stored clean, replacing any dirty local row.
                    dao.put(SavedSyncRecord(owner, value.id, body, value.updatedAt, false))
                    changed = true
                }
                // If the server already holds exactly this local version, the row is acknowledged
                // so it stops uploading.
                if (current != null && current.updatedAt == account.updatedAt && current.body == body)
                    dao.acknowledge(owner, current.id, current.updatedAt)
            }
        }
        if (changed) notify(owner)
    }
}
