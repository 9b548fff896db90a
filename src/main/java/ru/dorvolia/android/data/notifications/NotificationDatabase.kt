/*
 * Declares the Room database for AppNotification rows and hands out its DAO through
 * notifications().
 */
package ru.dorvolia.android.data.notifications

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Local history of editorial pushes (table app_notifications). Version 1 with no migrations.
 */
@Database(entities = [AppNotification::class], version = 1, exportSchema = false)
abstract class NotificationDatabase : RoomDatabase() {
    abstract fun notifications(): NotificationDao

    companion object {
        /**
         * Each call builds a new instance over notifications.db from the application context.
         */
        fun open(context: Context): NotificationDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                NotificationDatabase::class.java,
                "notifications.db",
            ).build()
    }
}
