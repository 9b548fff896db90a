/*
 * One row per owner and fingerprint records an import already done.
 */
package ru.dorvolia.android.data.library

import androidx.room.Entity

@Entity(tableName = "library_imports", primaryKeys = ["owner", "fingerprint"])
data class LibraryImportRecord(
    val owner: String,
    val fingerprint: String,
)
