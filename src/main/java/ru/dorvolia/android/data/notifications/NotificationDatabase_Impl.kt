/*
 * Supplies the schema that Room needs to create, check and track the notification database. The
 * open delegate creates app_notifications with its published_at index and Room's identity table.
 * On each open it checks the on-disk table against an expected TableInfo and starts invalidation
 * tracking, which feeds the DAO's Flow queries. The DAO is built lazily, once per database
 * instance, and returned by notifications(). No type converters or auto-migrations are registered.
 */
package ru.dorvolia.android.data.notifications

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room database over app_notifications at schema version 1. The columns are the ones the DAO's
 * queries name; the schema check below must stay in step with the CREATE statement.
 */
class NotificationDatabase_Impl() : NotificationDatabase() {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls to notifications() still
     * share one DAO.
     */
    private val _notificationDao: Lazy<NotificationDao> = lazy {
        NotificationDao_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // The 1 must equal the version in @Database. The first string is the value that
        // createAllTables writes into room_master_table, and Room compares the stored value with
        // it when it opens an existing file.
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "b3f1c7a45e0d9a2c6e81f4d07a93c5e2", "5ab3cc33cefa9b185a4e9c291fb8f8f6") {
            override fun createAllTables(connection: SQLiteConnection) {
                // seq, pushed, canonical_received and canonical_opened are NOT NULL with no
                // default, so every INSERT must supply them, as the DAO's insert does with
                // literals and bound flags. Any change here must be mirrored in onValidateSchema.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `app_notifications` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `url` TEXT NOT NULL, `image_url` TEXT, `category` TEXT NOT NULL, `published_at` INTEGER NOT NULL, `expires_at` INTEGER NOT NULL, `received_at` INTEGER, `read_acknowledged_at` INTEGER, `delivery_acknowledged_at` INTEGER, `canonical_received` INTEGER NOT NULL, `canonical_opened` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `notified_at` INTEGER, `pushed` INTEGER NOT NULL, `acknowledged_at` INTEGER, PRIMARY KEY(`id`))")
                // The index serves ORDER BY published_at in observe, pending and receipts.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_notifications_published_at` ON `app_notifications` (`published_at`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b3f1c7a45e0d9a2c6e81f4d07a93c5e2')")
            }

            // Drops the data table only; SQLite removes its index along with it, and
            // room_master_table is left in place.
            override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `app_notifications`")
            }

            override fun onOpen(connection: SQLiteConnection) {
                // Starts invalidation tracking on this connection, without which the DAO's Flow
                // would not hear of writes.
                internalInitInvalidationTracker(connection)
            }

            override fun onPreMigrate(connection: SQLiteConnection) {
                // Room calls this only before running migrations.
                dropFtsSyncTriggers(connection)
            }

            override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                // Any difference in a column's type, nullability or primary-key position, or in
                // the index, makes the two TableInfo values unequal. Adding a column to CREATE but
                // not to this map, for example, fails validation on open, and Room reports the
                // Expected and Found text.
                val _columns: MutableMap<String, TableInfo.Column> = LinkedHashMap<String, TableInfo.Column>()
                _columns.put("id", TableInfo.Column(name = "id", type = "INTEGER", notNull = true, primaryKeyPosition = 1, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("title", TableInfo.Column(name = "title", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("body", TableInfo.Column(name = "body", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("url", TableInfo.Column(name = "url", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("image_url", TableInfo.Column(name = "image_url", type = "TEXT", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("category", TableInfo.Column(name = "category", type = "TEXT", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("published_at", TableInfo.Column(name = "published_at", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("expires_at", TableInfo.Column(name = "expires_at", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("received_at", TableInfo.Column(name = "received_at", type = "INTEGER", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("read_acknowledged_at", TableInfo.Column(name = "read_acknowledged_at", type = "INTEGER", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("delivery_acknowledged_at", TableInfo.Column(name = "delivery_acknowledged_at", type = "INTEGER", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("canonical_received", TableInfo.Column(name = "canonical_received", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("canonical_opened", TableInfo.Column(name = "canonical_opened", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("seq", TableInfo.Column(name = "seq", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("notified_at", TableInfo.Column(name = "notified_at", type = "INTEGER", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("pushed", TableInfo.Column(name = "pushed", type = "INTEGER", notNull = true, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                _columns.put("acknowledged_at", TableInfo.Column(name = "acknowledged_at", type = "INTEGER", notNull = false, primaryKeyPosition = 0, defaultValue = null, createdFrom = TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeys: MutableSet<TableInfo.ForeignKey> = LinkedHashSet<TableInfo.ForeignKey>()
                val _indices: MutableSet<TableInfo.Index> = LinkedHashSet<TableInfo.Index>()
                // ASC matches the default order of the CREATE INDEX statement, which names no
                // direction.
                _indices.add(TableInfo.Index(name = "index_app_notifications_published_at", unique = false, columns = listOf("published_at"), orders = listOf("ASC")))
                val _info: TableInfo = TableInfo(name = "app_notifications", columns = _columns, foreignKeys = _foreignKeys, indices = _indices)
                val _existing: TableInfo = read(connection, "app_notifications")
                if (!_info.equals(_existing)) {
                    return RoomOpenDelegate.ValidationResult(isValid = false, expectedFoundMsg = "app_notifications(ru.dorvolia.android.data.notifications.AppNotification).\n Expected:\n" + _info + "\n" + " Found:\n" + _existing)
                }
                return RoomOpenDelegate.ValidationResult(isValid = true, expectedFoundMsg = null)
            }

            // Nothing extra runs after the tables are first created.
            override fun onCreate(connection: SQLiteConnection) {
            }

            override fun onPostMigrate(connection: SQLiteConnection) {
            }
        }
        return _openDelegate
    }

    /**
     * There are no shadow tables or views, so the tracker watches app_notifications alone, the
     * same name that the DAO's createFlow registers for.
     */
    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap<String, String>()
        val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap<String, Set<String>>()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "app_notifications")
    }

    override fun clearAllTables() {
        // false means no foreign keys need handling while the rows are deleted; the table itself
        // remains.
        super.performClear(false, "app_notifications")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap<KClass<*>, List<KClass<*>>>()
        // Records that NotificationDao needs no type converters, matching its empty list.
        _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs or auto-migrations exist at version 1.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = ArrayList<Migration>()
        return _autoMigrations
    }

    /**
     * Returns the same lazily built DAO on every call.
     */
    override fun notifications(): NotificationDao = _notificationDao.value
}
