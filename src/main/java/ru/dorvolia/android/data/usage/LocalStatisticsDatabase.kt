/*
 * Declares the Room database for the seen-content and totals entities at schema version 1. It
 * exposes the DAO, a transaction helper and a factory that builds the database file from the
 * application context.
 */
package ru.dorvolia.android.data.usage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.Callable

/** Room database holding local usage statistics. */
@Database(
  entities = [StatisticSeen::class, StatisticTotals::class],
  version = 1,
  exportSchema = false,
)
internal abstract class LocalStatisticsDatabase : RoomDatabase() {
  abstract fun statistics(): LocalStatisticsDao

  /**
   * Runs block through runInTransaction, so several DAO calls inside it commit together or roll
   * back together.
   */
  fun <T> transaction(block: () -> T): T = runInTransaction(Callable { block() })

  companion object {
    fun open(context: Context): LocalStatisticsDatabase = Room.databaseBuilder(
      context.applicationContext,
      LocalStatisticsDatabase::class.java,
      "local_statistics_room.db",
    ).build()
  }
}
