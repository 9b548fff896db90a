/*
 * Stores one ReaderProgress per owner and book, flattening its fields into positions columns;
 * owner defaults to 'guest'.
 */
package ru.dorvolia.android.data.reading

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity

@Entity(
    tableName = "positions",
    primaryKeys = ["owner", "bookId"],
)
data class PersonalBookPosition(
    @Embedded val value: ReaderProgress,
    @ColumnInfo(defaultValue = "guest") val owner: String = "guest",
)
