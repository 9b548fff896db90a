/*
 * Declares the Room queries over the five library tables, each scoped to an owner: items per
 * shelf, removal tombstones, dirty marks with change times, import fingerprints and one sync
 * metadata row. Inserts replace rows with the same primary key, and some deletes and updates
 * return affected row counts.
 */
package ru.dorvolia.android.data.library

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LibraryDao {
    @Query("select * from library_items where owner = :owner and shelf = :shelf and id = :id")
    fun item(owner: String, shelf: String, id: String): LibraryRecord?

    @Query("select removedAt from library_tombstones where owner = :owner and shelf = :shelf and id = :id")
    fun removedAt(owner: String, shelf: String, id: String): Long?

    @Query("select changedAt from library_dirty where owner = :owner and shelf = :shelf and id = :id")
    fun changedAt(owner: String, shelf: String, id: String): Long?

    @Query("select * from library_tombstones where owner = :owner")
    fun removals(owner: String): List<LibraryRemovalRecord>

    @Query("select * from library_dirty where owner = :owner")
    fun dirty(owner: String): List<LibraryDirtyRecord>

    /**
     * Null when the owner has no metadata row yet.
     */
    @Query("select * from library_sync_meta where owner = :owner")
    fun meta(owner: String): LibraryMetaRecord?

    @Query("select owner, shelf, count(*) as count from library_items where owner = :owner group by owner, shelf")
    fun counts(owner: String): List<LibraryShelfCount>

    /**
     * Newest first with id as the tie-breaker, the same order page() walks, so the two return
     * items in matching sequence.
     */
    @Query(
        """
        select * from library_items
        where owner = :owner and shelf = :shelf
        order by addedAt desc, id desc
        """,
    )
    fun list(owner: String, shelf: String): List<LibraryRecord>

    // Keyset paging: rows strictly after the (time, id) cursor; a null cursor starts from the top.
    @Query(
        """
        select * from library_items
        where owner = :owner and shelf = :shelf
        and (:time is null or addedAt < :time or (addedAt = :time and id < :id))
        order by addedAt desc, id desc
        """,
    )
    fun page(owner: String, shelf: String, time: Long?, id: String?): List<LibraryRecord>

    @Query("select * from library_items where owner = :owner")
    fun all(owner: String): List<LibraryRecord>

    /**
     * The primary key is (owner, fingerprint), so the count is 0 or 1 and maps to false or true.
     */
    @Query("select count(*) from library_imports where owner = :owner and fingerprint = :fingerprint")
    fun imported(owner: String, fingerprint: String): Boolean

    /**
     * REPLACE overwrites the whole row for the same (owner, shelf, id), so fields left null in the
     * new record are cleared.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(item: LibraryRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun imported(record: LibraryImportRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun meta(record: LibraryMetaRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun dirty(record: LibraryDirtyRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun removal(record: LibraryRemovalRecord)

    /**
     * Returns the number of deleted rows, which is 0 when the item was not on the shelf.
     */
    @Query("delete from library_items where owner = :owner and shelf = :shelf and id = :id")
    fun remove(owner: String, shelf: String, id: String): Int

    @Query("delete from library_tombstones where owner = :owner")
    fun clearRemovals(owner: String)

    @Query("delete from library_items where owner = :owner and shelf = :shelf")
    fun clear(owner: String, shelf: String): Int

    /**
     * The author argument is written to subtitle, and a null author or image overwrites the stored
     * value with null.
     */
    @Query("update library_items set title = :title, subtitle = :author, imageUrl = :image where owner = :owner and shelf = :shelf and id = :id")
    fun title(owner: String, shelf: String, id: String, title: String, author: String?, image: String?): Int

    /**
     * Spans every shelf of the owner that holds that workId and only fills a missing or empty
     * image, never replacing a different URL; rows already holding url still count as updated.
     */
    @Query("update library_items set imageUrl = :url where owner = :owner and workId = :workId and (imageUrl is null or imageUrl = '' or imageUrl = :url)")
    fun artwork(owner: String, workId: Long, url: String): Int

    /**
     * Keeps a mark changed after time: changedAt 200 with time 150 survives, while changedAt 150
     * is deleted.
     */
    @Query("delete from library_dirty where owner = :owner and shelf = :shelf and id = :id and changedAt <= :time")
    fun clearThrough(owner: String, shelf: String, id: String, time: Long)
}
