/*
 * Room entity for positions, keyed by owner and fileId; the empty-prefix embed stores
 * FilePosition's fields as unprefixed columns such as time and duration.
 */
package ru.dorvolia.android.player

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "positions",
    primaryKeys = ["owner", "fileId"],
    indices = [Index(value = ["updatedAt"])]
)
data class PlaybackPositionRecord(
    @ColumnInfo(name = "owner") val owner: String,
    @ColumnInfo(name = "fileId") val fileId: Long,
    @Embedded(prefix = "") val value: FilePosition
)
