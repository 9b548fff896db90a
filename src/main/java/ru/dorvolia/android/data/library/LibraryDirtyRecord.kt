/*
 * One row per owner, shelf and id marks a local change and when it happened.
 */
package ru.dorvolia.android.data.library

import androidx.room.Entity

@Entity(tableName = "library_dirty", primaryKeys = ["owner", "shelf", "id"])
data class LibraryDirtyRecord(
    val owner: String,
    val shelf: String,
    val id: String,
    val changedAt: Long,
)
