package ru.dorvolia.android.data.sync

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.util.concurrent.Callable

@Database(entities = [AccountRecord::class], version = 1, exportSchema = false)
abstract class AccountStateDatabase : RoomDatabase() {
    abstract fun records(): AccountStateDao

    /**
     * An exception from block rolls the transaction back and propagates.
     */
    fun <T> transaction(block: () -> T): T = runInTransaction(Callable(block))

    companion object {
        fun open(context: Context): AccountStateDatabase =
            Room.databaseBuilder(context.applicationContext, AccountStateDatabase::class.java, "account_state_room.db").build()
    }
}
