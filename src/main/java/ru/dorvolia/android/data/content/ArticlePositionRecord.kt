package ru.dorvolia.android.data.content

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Index

/** Database row: an [ArticlePosition] keyed by resource URL and account owner. */
@Entity(
    tableName = "article_positions",
    primaryKeys = ["owner", "url"],
    indices = [Index("savedAt")],
)
/**
 * ArticlePosition's fields are flattened into this table. The Kotlin default and the column
 * default are both "guest", so rows with no owner share one key space.
 */
data class ArticlePositionRecord(
    val url: String,
    @Embedded val position: ArticlePosition,
    @ColumnInfo(defaultValue = "'guest'") val owner: String = "guest",
)
