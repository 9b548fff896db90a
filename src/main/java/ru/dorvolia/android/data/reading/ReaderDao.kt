/*
 * Room queries over three tables: documents holds cached books, progress holds one reading
 * position per owner and book, and progress_dirty holds per-owner change markers. Inserts use
 * REPLACE, so a row with the same key overwrites the old one, and trim and used run their reads
 * and writes inside one transaction.
 */
package ru.dorvolia.android.data.reading

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ReaderDao {
    /**
     * The inner join drops a marker that has no progress row; rows come oldest marker first, with
     * bookId breaking ties.
     */
    @Query(
        "select progress.* from progress inner join progress_dirty on " +
            "progress.owner = progress_dirty.owner and progress.bookId = progress_dirty.bookId " +
            "where progress.owner = :owner order by progress_dirty.updatedAt, progress.bookId"
    )
    fun dirty(owner: String): List<ReaderPositionRecord>

    @Query(
        "select * from progress where owner = :owner and bookId = :id"
    )
    fun position(owner: String, id: Long): ReaderPositionRecord?

    @Query(
        "select * from progress where owner = :owner order by bookId"
    )
    fun positions(owner: String): List<ReaderPositionRecord>

    /**
     * The key is owner plus bookId, so a later save for the same book replaces the earlier one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun position(record: ReaderPositionRecord)

    @Query(
        "select * from progress where owner = :owner and bookId in (:ids)"
    )
    fun bookProgress(owner: String, ids: List<Long>): List<ReaderPositionRecord>

    /**
     * One row per workId. updatedAt is the latest update of any owner whose contentVersion matches
     * the document, documentCount counts only this owner's matching rows, current is 1 if this
     * owner has a row at any version, and account is 1 if another owner matches. Example: this
     * owner on an old version and another owner on the current one give 0, 1, 1. The left join
     * keeps works with no progress, giving a null updatedAt and zeros.
     */
    @Query(
        "select documents.workId, " +
            "max(case when progress.contentVersion = documents.version " +
            "then progress.updatedAt end) as updatedAt, " +
            "count(case when progress.owner = :owner " +
            "and progress.contentVersion = documents.version " +
            "then 1 end) as documentCount, " +
            "max(case when progress.owner = :owner then 1 else 0 end) as current, " +
            "max(case when progress.owner != :owner " +
            "and progress.contentVersion = documents.version " +
            "then 1 else 0 end) as account " +
            "from documents left join progress on " +
            "progress.bookId = documents.bookId and " +
            "(progress.owner = :owner " +
            "or progress.contentVersion = documents.version) " +
            "group by documents.workId"
    )
    fun workProgress(owner: String): List<ReaderWorkProgress>

    /**
     * pinned holds 0 or 1, so unpinned documents come first, least recently used first.
     */
    @Query("select * from documents order by pinned, usedAt")
    fun cache(): List<ReaderDocumentRecord>

    @Query("select * from documents where pinned = 1 order by usedAt")
    fun offline(): List<ReaderDocumentRecord>

    @Query("select fileName from documents")
    fun files(): List<String>

    @Query("select bookId from progress where owner = :owner order by updatedAt")
    fun positionIds(owner: String): List<Long>

    @Query("select * from documents where bookId = :id")
    fun document(id: Long): ReaderDocumentRecord?

    @Query("select coalesce(max(updatedAt), 0) from progress where owner = :owner")
    fun clock(owner: String): Long

    /** Progress rows and dirty markers of the book, of every owner. */
    @Query(
        "select (select count(*) from progress where bookId = :id) + " +
            "(select count(*) from progress_dirty where bookId = :id)"
    )
    fun references(id: Long): Int

    // Keeps the given book and the 49 most recently updated positions of the owner.
    @Transaction
    fun trim(owner: String?, bookId: Long) {
        // A null owner trims nothing.
        if (owner == null) return
        // positionIds is oldest first, so dropLast(49) spares the 49 newest other books. Example:
        // 60 positions including bookId leave 59 others, and the 10 oldest are removed.
        positionIds(owner)
            .filter { it != bookId }
            .dropLast(49)
            .forEach { id ->
                removePosition(owner, id)
                // references counts every owner's rows, including this owner's dirty marker, so
                // that document is kept.
                if (references(id) == 0) {
                    removeDocument(id)
                }
            }
    }

    @Query(
        "delete from progress_dirty where bookId not in " +
            "(select bookId from progress)"
    )
    /**
     * This matches on bookId only, so a marker stays while any owner has progress for that book.
     */
    fun trimDirty()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun document(record: ReaderDocumentRecord)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun dirty(record: ReaderDirtyRecord)

    @Query(
        "delete from progress_dirty where owner = :owner " +
            "and bookId = :id and updatedAt <= :time"
    )
    /**
     * A marker rewritten with a later updatedAt than time survives.
     */
    fun clearThrough(owner: String, id: Long, time: Long)

    @Query(
        "update documents set pinned = :value " +
            "where bookId = :id and version = :version"
    )
    /**
     * Returns the changed row count, which is 0 when the book is absent or its stored version
     * differs.
     */
    fun pin(id: Long, version: String, value: Boolean): Int

    /**
     * Pinned documents keep their usedAt, and a missing book is ignored.
     */
    @Transaction
    fun used(id: Long, time: Long) {
        document(id)
            ?.takeIf { !it.pinned }
            ?.let { document(it.copy(usedAt = time)) }
    }

    @Query("delete from documents where bookId = :id")
    fun removeDocument(id: Long)

    @Query("delete from progress where owner = :owner and bookId = :id")
    fun removePosition(owner: String, id: Long)
}
