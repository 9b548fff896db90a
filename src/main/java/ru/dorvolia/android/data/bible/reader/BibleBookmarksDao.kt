/*
 * Room access to bookmarks, with every query filtered by owner. Writes suspend; list and count
 * reads return Flows that re-emit on table changes, while page fetches one batch.
 */
package ru.dorvolia.android.data.bible.reader

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BibleBookmarksDao {
    /**
     * Overwrites the row with the same owner and id, so saving an edited copy updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(bookmark: BibleBookmark)

    @Query("SELECT * FROM bible_bookmarks WHERE owner = :owner AND id = :id")
    suspend fun get(owner: String, id: String): BibleBookmark?

    @Query("DELETE FROM bible_bookmarks WHERE owner = :owner AND id = :id")
    suspend fun remove(owner: String, id: String)

    /**
     * Returns the number of deleted rows.
     */
    @Query("DELETE FROM bible_bookmarks WHERE owner = :owner")
    suspend fun clear(owner: String): Int

    @Query("SELECT * FROM bible_bookmarks WHERE owner = :owner ORDER BY createdAt DESC, id DESC LIMIT :limit")
    fun observe(owner: String, limit: Int): Flow<List<BibleBookmark>>

    @Query("SELECT COUNT(*) FROM bible_bookmarks WHERE owner = :owner")
    fun count(owner: String): Flow<Int>

    /**
     * Slug is the path before its first dot, e.g. "john.3.16" groups under "john"; newest groups
     * come first.
     */
    @Query(
        """SELECT substr(path,1,instr(path,'.')-1) AS slug, title, COUNT(*) AS count, MAX(createdAt) AS latest
           FROM bible_bookmarks WHERE owner = :owner
           GROUP BY slug ORDER BY MAX(createdAt) DESC""",
    )
    fun books(owner: String): Flow<List<BibleBookmarkBook>>

    /**
     * Prefix is a LIKE pattern escaped by backslash; oldest=false negates createdAt so newest sort
     * first, and id ascending breaks ties.
     */
    @Query("SELECT * FROM bible_bookmarks WHERE owner = :owner AND path LIKE :prefix ESCAPE '\\' ORDER BY CASE WHEN :oldest THEN createdAt ELSE -createdAt END ASC, id ASC LIMIT :limit")
    fun book(owner: String, prefix: String, oldest: Boolean, limit: Int): Flow<List<BibleBookmark>>

    @Query("SELECT * FROM bible_bookmarks WHERE owner = :owner AND path LIKE :prefix ESCAPE '\\' ORDER BY createdAt ASC, id ASC")
    fun chapter(owner: String, prefix: String): Flow<List<BibleBookmark>>

    // Keyset pagination: continues after the (afterTime, afterId) position of the previous page.
    @Query(
        """SELECT * FROM bible_bookmarks
           WHERE owner = :owner AND (:prefix IS NULL OR path LIKE :prefix ESCAPE '\')
             AND (:afterTime IS NULL OR createdAt < :afterTime OR (createdAt = :afterTime AND id < :afterId))
           ORDER BY createdAt DESC, id DESC LIMIT 100""",
    )
    /**
     * A null afterTime starts at the newest row and a null prefix matches all paths; pass the last
     * row's createdAt and id for the next page.
     */
    suspend fun page(owner: String, afterTime: Long?, afterId: String?, prefix: String?): List<BibleBookmark>
}
