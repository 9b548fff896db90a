/*
 * Gives Room access to three tables: downloaded entries keyed by a string key, per-work records
 * keyed by workId, and public book export jobs. Each method is a blocking call, and Room by
 * default rejects such calls on the main thread. Changes that span several calls can be grouped
 * with OfflineDatabase.transaction.
 */
package ru.dorvolia.android.data.offline

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface OfflineDao {
    @Query("SELECT * FROM offline_entries")
    fun entries(): List<DownloadRow>

    /**
     * Newest first; the (workId, addedAt) index covers both the filter and the order.
     */
    @Query("SELECT * FROM offline_entries WHERE workId=:id ORDER BY addedAt DESC")
    fun entries(id: Long): List<DownloadRow>

    /**
     * Oldest first; keys missing from the table are skipped, so the result can be shorter than the
     * list.
     */
    @Query("SELECT * FROM offline_entries WHERE `key` IN (:keys) ORDER BY addedAt ASC")
    fun entries(keys: List<String>): List<DownloadRow>

    @Query("SELECT * FROM offline_entries WHERE `key`=:key")
    fun entry(key: String): DownloadRow?

    @Query("SELECT EXISTS (SELECT 1 FROM offline_entries WHERE workId=:id AND ready=1)")
    fun hasFiles(id: Long): Boolean

    /**
     * Returns the number of rows changed, which is 0 when no entry has this key.
     */
    @Query("UPDATE offline_entries SET downloadId=:id WHERE `key`=:key")
    fun downloadId(key: String, id: Long): Int

    /**
     * If several rows share one downloadId, only one of them is returned.
     */
    @Query("SELECT * FROM offline_entries WHERE downloadId=:id")
    fun download(id: Long): DownloadRow?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun entry(record: DownloadRow)

    /**
     * Only the flag changes; when the key is absent, nothing happens and no error is raised.
     */
    @Query("UPDATE offline_entries SET ready=:ready WHERE `key`=:key")
    fun ready(key: String, ready: Boolean)

    @Query("DELETE FROM offline_entries WHERE `key`=:key")
    fun remove(key: String)

    @Query("DELETE FROM offline_entries WHERE `key` IN (:keys)")
    fun removeEntries(keys: List<String>)

    @Transaction
    @Query("SELECT * FROM offline_works WHERE workId=:id")
    fun work(id: Long): OfflineWorkRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun work(record: OfflineWorkRecord)

    /**
     * Deletes only the work row; its offline_entries rows are removed separately by key.
     */
    @Query("DELETE FROM offline_works WHERE workId=:id")
    fun removeWork(id: Long)

    @Query("SELECT * FROM public_book_exports WHERE `key`=:key")
    fun export(key: String): PublicBookExport?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun export(record: PublicBookExport)

    @Query("DELETE FROM public_book_exports WHERE `key`=:key")
    fun removePendingExport(key: String)

    @Query("DELETE FROM public_book_exports WHERE `key` IN (:keys)")
    fun removePendingExports(keys: List<String>)

    /**
     * Pending means neither reported nor failed, so failed rows stay out of this list.
     */
    @Query("SELECT * FROM public_book_exports WHERE reported=0 AND failed=0")
    fun pendingExports(): List<PublicBookExport>

    @Query("SELECT * FROM public_book_exports WHERE reported=1")
    fun completedExports(): List<PublicBookExport>

    /**
     * Setting reported also clears failed, so the row moves to completedExports and never returns
     * to pendingExports.
     */
    @Query("UPDATE public_book_exports SET reported=1,failed=0 WHERE `key`=:key")
    fun reportedExport(key: String)

    /**
     * Returns one reference per stored work, in no set order.
     */
    @Query("SELECT reference FROM offline_works")
    fun references(): List<String>
}
