/*
 * Declares the Room database over the documents, progress and dirty-marker entities at schema
 * version 1, with no exported schema. open builds it from the application context in
 * reader_room.db. transaction wraps a block in runInTransaction and returns its value, and lock is
 * a plain shared object.
 */
package ru.dorvolia.android.data.reading

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.Callable

@Database(
    entities = [
        ReaderDocumentRecord::class,
        ReaderPositionRecord::class,
        ReaderDirtyRecord::class
    ],
    version = 1,
    exportSchema = false
)
abstract class ReaderDatabase : RoomDatabase() {
    abstract fun records(): ReaderDao

    val lock = Any()

    fun <T> transaction(block: () -> T): T {
        return runInTransaction(Callable { block() })
    }

    companion object {
        fun open(context: Context): ReaderDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                ReaderDatabase::class.java,
                "reader_room.db"
            ).build()
        }
    }
}
