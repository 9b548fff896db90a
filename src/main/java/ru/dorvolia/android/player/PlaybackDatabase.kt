/*
 * Declares the Room database over the four playback tables at schema version 1 and opens it by
 * file name.
 */
package ru.dorvolia.android.player

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.Callable

@Database(
    entities = [
        PlaybackPositionRecord::class,
        PlaybackDirtyRecord::class,
        PlaybackQueueRecord::class,
        PlaybackSyncRecord::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class PlaybackDatabase : RoomDatabase() {
    abstract fun records(): PlaybackDao

    /**
     * Runs block inside one Room transaction, returning its result and rolling back if it throws.
     */
    fun <T> transaction(block: () -> T): T = runInTransaction(Callable(block))

    companion object {
        // applicationContext keeps no activity alive; each call builds a new instance.
        fun open(context: Context): PlaybackDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                PlaybackDatabase::class.java,
                "playback_room.db",
            ).build()
    }
}
