/*
 * Room database for per-widget feed entries and feed state, reached through one DAO. One
 * process-wide instance is built lazily with double-checked locking, and multi-step DAO work can
 * be wrapped in transaction so it commits or rolls back together.
 */
package ru.dorvolia.android.widget.latest

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.Callable

@Database(
    entities = [
        LatestFeedEntry::class,
        LatestFeedState::class,
    ],
    version = 1,
    exportSchema = true,
)
abstract class LatestWidgetFeedDatabase : RoomDatabase() {
    abstract fun feeds(): LatestFeedDao

    /**
     * Adapts the lambda to Callable; the block's result is returned, and a thrown exception rolls
     * the transaction back.
     */
    fun <T> transaction(block: () -> T): T = runInTransaction(Callable(block))

    companion object {
        // Volatile lets threads reading outside the lock see a fully published instance.
        @Volatile
        private var instance: LatestWidgetFeedDatabase? = null

        fun open(context: Context): LatestWidgetFeedDatabase =
            instance ?: synchronized(this) {
                // Rechecking under the lock keeps two racing callers from building two databases.
                instance ?: Room
                    .databaseBuilder(
                        context.applicationContext,
                        LatestWidgetFeedDatabase::class.java,
                        "latest_widget_feed_room.db",
                    ).build()
                    .also { instance = it }
            }
    }
}
