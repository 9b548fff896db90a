/*
 * Room row for one saved bookmark, keyed by owner plus id, so equal ids may coexist under
 * different owners.
 */
package ru.dorvolia.android.data.bible.reader

import androidx.room.Entity
import java.util.UUID

@Entity(tableName = "bible_bookmarks", primaryKeys = ["owner", "id"])
data class BibleBookmark(
    val owner: String,
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val path: String,
    val text: String,
    val note: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val createdAt: Long = updatedAt,
    val colorKey: String = "yellow",
)
