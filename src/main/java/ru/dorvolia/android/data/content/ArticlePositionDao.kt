/*
 * Room access to saved article positions, keyed by owner and URL. put overwrites an existing row,
 * and get, all and remove act within one owner. trim works across every owner and keeps the 128
 * rows with the newest savedAt, with higher rowid breaking ties.
 */
package ru.dorvolia.android.data.content

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ArticlePositionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(record: ArticlePositionRecord)

    @Query("SELECT * FROM article_positions WHERE owner=:owner AND url=:url")
    fun get(owner: String, url: String): ArticlePositionRecord?

    @Query("SELECT * FROM article_positions WHERE owner=:owner")
    fun all(owner: String): List<ArticlePositionRecord>

    @Query("DELETE FROM article_positions WHERE owner=:owner AND url=:url")
    fun remove(owner: String, url: String)

    @Query("DELETE FROM article_positions WHERE rowid NOT IN (SELECT rowid FROM article_positions ORDER BY savedAt DESC,rowid DESC LIMIT 128)")
    fun trim()
}
