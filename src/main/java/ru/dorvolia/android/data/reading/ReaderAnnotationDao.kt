/*
 * Room queries over annotations and their covers, each scoped to an ownerId. Covers sit in a
 * separate table keyed by bookId and are joined with LEFT JOIN, so an annotation without a cover
 * still appears, with a null coverUrl. removeOrphanCovers prunes covers whose book has no
 * annotations left. page and booksPage use keyset paging, taking the sort values of the last row
 * already received.
 */
package ru.dorvolia.android.data.reading

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ReaderAnnotationDao {

    /**
     * ABORT makes an insert with a duplicate primary key fail with an exception rather than
     * replace the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(value: ReaderAnnotationEntity)

    /**
     * IGNORE keeps an existing cover for the bookId, so a later, different URL is dropped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun cover(value: ReaderAnnotationCover)

    @Query("DELETE FROM reader_annotation_covers WHERE bookId NOT IN (SELECT bookId FROM reader_annotations)")
    suspend fun removeOrphanCovers()

    /**
     * Returns the number of rows changed, which is 0 when the id is unknown, belongs to another
     * owner, or is not a highlight.
     */
    @Query("UPDATE reader_annotations SET colorToken = :color, note = :note, updatedAt = :time WHERE id = :id AND ownerId = :owner AND type = 'highlight'")
    suspend fun edit(
        id: String,
        color: String?,
        note: String,
        time: Long,
        owner: String,
    ): Int

    @Query("DELETE FROM reader_annotations WHERE id = :id AND ownerId = :owner")
    suspend fun remove(id: String, owner: String): Int

    /**
     * kind 'all' removes every type and a null bookId spans all books; returns the number of rows
     * deleted.
     */
    @Query("DELETE FROM reader_annotations WHERE ownerId = :owner AND (:kind = 'all' OR type = :kind) AND (:bookId IS NULL OR bookId = :bookId)")
    suspend fun clear(kind: String, bookId: Long?, owner: String): Int

    @Query("SELECT * FROM reader_annotations WHERE fingerprint = :identity AND ownerId = :owner LIMIT 1")
    suspend fun byIdentity(identity: String, owner: String): ReaderAnnotationEntity?

    @Query(
        """
        SELECT a.*, c.coverUrl
        FROM reader_annotations a
        LEFT JOIN reader_annotation_covers c
            ON c.bookId = a.bookId
        WHERE a.id = :id AND a.ownerId = :owner
        """
    )
    suspend fun get(id: String, owner: String = "guest"): ReaderAnnotationRow?

    @Query(
        """
        SELECT a.*, c.coverUrl
        FROM reader_annotations a
        LEFT JOIN reader_annotation_covers c
            ON c.bookId = a.bookId
        WHERE (:kind = 'all' OR a.type = :kind)
        AND a.ownerId = :owner
        AND (:bookId IS NULL OR a.bookId = :bookId)
        AND (:afterTime IS NULL OR a.updatedAt < :afterTime OR (a.updatedAt = :afterTime AND a.id < :afterId))
        ORDER BY a.updatedAt DESC, a.id DESC
        LIMIT 40
        """
    )
    /**
     * Example: if the last row had updatedAt 500 and id "b", the next call returns rows older than
     * 500 plus rows at 500 with an id below "b", newest first, at most 40.
     */
    suspend fun page(
        kind: String?,
        bookId: Long?,
        afterTime: Long?,
        afterId: String?,
        owner: String,
    ): List<ReaderAnnotationRow>

    @Query("SELECT COUNT(*)>0 FROM reader_annotations WHERE bookId = :bookId AND ownerId = :owner")
    suspend fun containsBook(bookId: Long, owner: String): Boolean

    @Query(
        """
        SELECT
            SUM(CASE WHEN type = 'bookmark' THEN 1 ELSE 0 END) bookmarks,
            SUM(CASE WHEN type = 'highlight' THEN 1 ELSE 0 END) quotes
        FROM reader_annotations
        WHERE ownerId = :owner
        AND (:bookId IS NULL OR bookId = :bookId)
        """
    )
    suspend fun totals(bookId: Long?, owner: String): ReaderAnnotationTotals

    /**
     * When rows differ, MIN and MAX pick a single workId, title and author per book; the cover
     * primary key keeps the join from repeating rows and inflating the counts.
     */
    @Query(
        """
        SELECT a.bookId, MIN(a.workId) workId, MAX(a.title) title,
            MAX(a.author) author, c.coverUrl,
            SUM(CASE WHEN a.type = 'bookmark' THEN 1 ELSE 0 END) bookmarks,
            SUM(CASE WHEN a.type = 'highlight' THEN 1 ELSE 0 END) quotes,
            MAX(a.updatedAt) updatedAt
        FROM reader_annotations a
        LEFT JOIN reader_annotation_covers c
            ON c.bookId = a.bookId
        WHERE a.ownerId = :owner
        AND (:bookId IS NULL OR a.bookId = :bookId)
        GROUP BY a.bookId
        HAVING (:afterTime IS NULL OR MAX(a.updatedAt) < :afterTime
            OR (MAX(a.updatedAt) = :afterTime AND a.bookId < :afterBook))
        ORDER BY updatedAt DESC, a.bookId DESC LIMIT 30
        """
    )
    suspend fun booksPage(
        bookId: Long?,
        afterTime: Long?,
        afterBook: Long?,
        owner: String,
    ): List<ReaderAnnotationBook>
}
