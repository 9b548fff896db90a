/*
 * Row of progress_dirty marking that an owner's position in a book changed at updatedAt, keyed by
 * owner and book.
 */
package ru.dorvolia.android.data.reading

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "progress_dirty",
    primaryKeys = ["owner", "bookId"],
    indices = [Index("owner", "updatedAt")]
)
data class ReaderDirtyRecord(
    val owner: String,
    val bookId: Long,
    val updatedAt: Long
)
