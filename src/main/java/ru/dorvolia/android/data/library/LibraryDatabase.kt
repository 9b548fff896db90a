/*
 * Defines the Room database that holds the five library entities at schema version 1 and exposes
 * the DAO, plus a helper that runs a block in one transaction.
 */
package ru.dorvolia.android.data.library

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.Callable

@Database(
    entities = [
        LibraryRecord::class,
        LibraryImportRecord::class,
        LibraryRemovalRecord::class,
        LibraryDirtyRecord::class,
        LibraryMetaRecord::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class LibraryDatabase : RoomDatabase() {
    /**
     * Runs the block inside runInTransaction, so its writes commit together or roll back if it
     * throws.
     */
    fun <T> transaction(block: () -> T): T = runInTransaction<T>(Callable { block() })

    abstract fun records(): LibraryDao

    companion object {
        fun open(context: Context): LibraryDatabase =
            Room.databaseBuilder(context.applicationContext, LibraryDatabase::class.java, "library_room.db")
                .build()
    }
}
