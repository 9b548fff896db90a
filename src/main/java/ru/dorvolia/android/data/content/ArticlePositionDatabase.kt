/*
 * Room database holding article positions and saved-sync records at schema version 2. open builds
 * it on the application context under a fixed file name with the 1→2 migration. transaction wraps
 * a block in a Callable for runInTransaction, so several DAO calls commit or roll back together.
 */
package ru.dorvolia.android.data.content

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import java.util.concurrent.Callable

import ru.dorvolia.android.data.sync.SavedSyncDao
import ru.dorvolia.android.data.sync.SavedSyncRecord
import ru.dorvolia.android.data.sync.createSavedSync

@Database(entities=[ArticlePositionRecord::class,SavedSyncRecord::class],version=2,exportSchema=true)
abstract class ArticlePositionDatabase:RoomDatabase(){
    abstract fun records():ArticlePositionDao
    abstract fun savedSync():SavedSyncDao
    fun <T> transaction(block:()->T)=runInTransaction(Callable(block))
    /**
     * SQLite cannot change a primary key in place, so the migration builds a new table keyed by
     * (owner,url) and copies the old rows in with owner set to 'guest'. It then swaps the tables,
     * adds the savedAt index and creates the saved-sync table.
     */
    companion object{fun open(context:Context)=Room.databaseBuilder(context.applicationContext,ArticlePositionDatabase::class.java,"article_positions_room.db").addMigrations(object:Migration(1,2){override fun migrate(db:SupportSQLiteDatabase){db.execSQL("CREATE TABLE `article_positions_new` (`owner` TEXT NOT NULL DEFAULT 'guest',`url` TEXT NOT NULL,`index` INTEGER NOT NULL,`offset` INTEGER NOT NULL,`savedAt` INTEGER NOT NULL,`progress` REAL NOT NULL,PRIMARY KEY(`owner`,`url`))");db.execSQL("INSERT INTO `article_positions_new` (`owner`,`url`,`index`,`offset`,`savedAt`,`progress`) SELECT 'guest',`url`,`index`,`offset`,`savedAt`,`progress` FROM `article_positions`");db.execSQL("DROP TABLE article_positions");db.execSQL("ALTER TABLE article_positions_new RENAME TO article_positions");db.execSQL("CREATE INDEX index_article_positions_savedAt ON article_positions(savedAt)");createSavedSync(db)}}).build()}
}
