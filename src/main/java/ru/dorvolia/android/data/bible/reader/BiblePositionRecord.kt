/*
 * Room entity holding one reading position per owner, with the embedded location flattened into
 * columns and savedAt indexed.
 */
package ru.dorvolia.android.data.bible.reader

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "bible_positions",
    indices = [Index("savedAt")],
)
data class BiblePositionRecord(
    @PrimaryKey
    val owner: String,
    @Embedded
    val location: BibleLocation,
    val savedAt: Long,
)
