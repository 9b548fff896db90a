/*
 * Room entity for dirty_positions, with one row per owner and fileId, and an index on owner plus
 * updatedAt for per-owner ordered lookups.
 */
package ru.dorvolia.android.player

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "dirty_positions",
    primaryKeys = ["owner", "fileId"],
    indices = [Index(value = ["owner", "updatedAt"])]
)
data class PlaybackDirtyRecord(
    @ColumnInfo(name = "owner") val owner: String,
    @ColumnInfo(name = "fileId") val fileId: Long,
    @ColumnInfo(name = "updatedAt") val updatedAt: Long
)
