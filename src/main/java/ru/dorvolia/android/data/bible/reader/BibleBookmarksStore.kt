/*
 * Keeps Bible bookmarks per owner in a Room database and mirrors every change into a sync source.
 * The builder chains migrations 1→2→3 in this file and a shared saved-sync step 3→4. Reads go
 * straight to the DAO. Each write runs in a transaction that updates the bookmark table and then
 * calls sync.changed, so the row and its sync record commit together. Incoming sync data goes
 * through the apply callback, which writes with the DAO alone and so never calls sync.changed
 * again.
 */
package ru.dorvolia.android.data.bible.reader

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.flow.Flow
import org.json.JSONObject
import ru.dorvolia.android.data.sync.SavedStateSource
import ru.dorvolia.android.data.sync.SavedValue
import ru.dorvolia.android.data.sync.bibleBookmarkFromSaved
import ru.dorvolia.android.data.sync.savedJson
import ru.dorvolia.android.data.sync.savedStateChanges
import ru.dorvolia.android.data.sync.savedSyncMigration

/**
 * The keys are kept in insertion order, and validate accepts only these keys; the schema default
 * 'yellow' is one of them.
 */
val BIBLE_BOOKMARK_COLORS: LinkedHashMap<String, String> = linkedMapOf(
    "yellow" to "Жёлтый",
    "green" to "Зелёный",
    "blue" to "Голубой",
    "pink" to "Розовый",
    "purple" to "Лиловый",
)

class BibleBookmarksStore(context: Context) {
    private val database =
        Room.databaseBuilder(
            context.applicationContext,
            BibleBookmarksDatabase::class.java,
            "bible_bookmarks_room.db",
        ).addMigrations(
            object : Migration(1, 2) {
                // Old rows first get createdAt 0 from the column default and are then backfilled
                // from updatedAt, so they keep updatedAt >= createdAt.
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL("ALTER TABLE bible_bookmarks ADD COLUMN createdAt INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("UPDATE bible_bookmarks SET createdAt=updatedAt")
                }
            },
            object : Migration(2, 3) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // The index names match the ones Room's schema check expects, so a migrated
                    // database passes validation on open.
                    db.execSQL("ALTER TABLE bible_bookmarks ADD COLUMN colorKey TEXT NOT NULL DEFAULT 'yellow'")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_bible_bookmarks_owner_createdAt_id ON bible_bookmarks(owner,createdAt,id)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS index_bible_bookmarks_owner_path ON bible_bookmarks(owner,path)")
                }
            },
            savedSyncMigration(3, 4),
        ).build()
    private val dao = database.records()
    // Sync keys take the form "bible_bookmark:<id>". A null body means a deletion. Otherwise the
    // body is parsed, validated and checked against the key's id before it is saved.
    internal val sync =
        SavedStateSource(
            db = database,
            dao = database.savedSync(),
            prefix = "bible_bookmark",
            snapshot = { owner ->
                val rows = mutableListOf<SavedValue>()
                var page = page(owner)
                while (page.isNotEmpty()) {
                    page.forEach { rows += SavedValue("bible_bookmark:${it.id}", savedJson(it).toString(), it.updatedAt) }
                    // Keyset paging continues after the last row's (updatedAt, id) and stops at
                    // the first empty page.
                    page = page(owner, page.last())
                }
                rows
            },
            apply = { owner, saved ->
                val id = saved.id.removePrefix("bible_bookmark:")
                val body = saved.body
                if (body == null) dao.remove(owner, id)
                else {
                    val bookmark = bibleBookmarkFromSaved(owner, JSONObject(body))
                    validate(bookmark)
                    require(bookmark.id == id)
                    dao.save(bookmark)
                }
            },
            notify = { owner -> savedStateChanges.tryEmit(owner) },
        )

    // A limit below 1 is raised to 1; for example, 0 becomes 1.
    fun observe(owner: String, limit: Int = 100) = dao.observe(owner, limit.coerceAtLeast(1))
    fun count(owner: String) = dao.count(owner)
    fun books(owner: String) = dao.books(owner)
    // The LIKE pattern "/bible-reader/<slug>/%" matches every stored path under that book.
    fun book(owner: String, slug: String, oldest: Boolean, limit: Int) = dao.book(owner, "/bible-reader/$slug/%", oldest, limit.coerceAtLeast(1))
    fun chapter(owner: String, location: BibleLocation) = dao.chapter(owner, "/bible-reader/${location.slug}/${location.chapter}/%")

    suspend fun page(owner: String, after: BibleBookmark? = null, bookSlug: String? = null) =
        dao.page(owner, after?.updatedAt, after?.id, bookSlug?.let { "/bible-reader/$it/%" })
    suspend fun get(owner: String, id: String) = dao.get(owner, id)

    // Fails with IllegalArgumentException if any check fails; for example, createdAt 10 with
    // updatedAt 5 is rejected.
    private fun validate(value: BibleBookmark) = require(
        value.owner.isNotBlank() && BibleLocation.fromUrl(value.path) != null &&
            BIBLE_BOOKMARK_COLORS.containsKey(value.colorKey) && value.note.length <= 2000 &&
            value.title.length <= 300 && value.text.length <= 4000 &&
            value.createdAt > 0 && value.updatedAt >= value.createdAt &&
            value.id.matches(Regex("[a-zA-Z0-9_-]{1,64}")),
    )

    suspend fun save(value: BibleBookmark) = database.withTransaction {
        validate(value)
        val existing = dao.get(value.owner, value.id)
        // Normalise the location path but keep any query string.
        val suffix = value.path.substringAfter('?', "").takeIf(String::isNotBlank)?.let { "?$it" }.orEmpty()
        val path = checkNotNull(BibleLocation.fromUrl(value.path)).path + suffix
        // An existing row's createdAt wins, so saving again never moves the creation time.
        val stored = value.copy(path = path, createdAt = existing?.createdAt ?: value.createdAt)
        dao.save(stored)
        sync.changed(value.owner, value.id, savedJson(stored), stored.updatedAt)
    }

    suspend fun importBookmark(value: BibleBookmark) = database.withTransaction {
        // Returns false when the stored copy is as new or newer: stored 100 and incoming 100 gives
        // false, while incoming 101 is saved and returns true.
        if (dao.get(value.owner, value.id)?.updatedAt?.let { it >= value.updatedAt } == true) false else { save(value); true }
    }

    suspend fun remove(owner: String, id: String) = database.withTransaction {
        dao.remove(owner, id)
        // A null body records the deletion for sync.
        sync.changed(owner, id, null)
    }

    suspend fun clear(owner: String) = database.withTransaction {
        // A deletion is recorded for each row before dao.clear removes the rows that the paging
        // reads.
        var page = page(owner)
        while (page.isNotEmpty()) {
            page.forEach { sync.changed(owner, it.id, null) }
            page = page(owner, page.last())
        }
        dao.clear(owner)
    }
}
