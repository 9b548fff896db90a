/*
 * Room table holding one cover URL per bookId.
 */
package ru.dorvolia.android.data.reading

import androidx.room.Entity

@Entity(primaryKeys = ["bookId"], tableName = "reader_annotation_covers")
data class ReaderAnnotationCover(
    val bookId: Long,
    val coverUrl: String,
)
