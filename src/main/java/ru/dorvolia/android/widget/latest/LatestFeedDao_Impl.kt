/*
 * Implements the feed DAO on Room's connection API. Every method runs its SQL through
 * performBlocking: writes run inside a transaction and reads run outside one. The two insert
 * adapters bind each entity field to a positional parameter. The read methods bind their
 * arguments, find result columns by name, step the statement and rebuild entities. Along the way,
 * stored 0/1 becomes a Boolean and SQL NULL becomes Kotlin null. Each statement is closed in a
 * finally block, so it is released even when binding or reading throws.
 */
package ru.dorvolia.android.widget.latest

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(
    names = [
        "ktlint:standard:function-signature",
        "UNCHECKED_CAST",
        "DEPRECATION",
        "REDUNDANT_PROJECTION",
        "REMOVAL"
    ]
)
/**
 * Takes no connection of its own; each call borrows one from the given RoomDatabase for the length
 * of its block.
 */
class LatestFeedDao_Impl(
    private val db: RoomDatabase
) : LatestFeedDao {
    /**
     * Writes a whole LatestFeedState row with INSERT OR REPLACE, so a row that conflicts on a
     * unique key is deleted and the new one takes its place.
     */
    private val insertAdapterOfLatestFeedState: EntityInsertAdapter<LatestFeedState> =
        object : EntityInsertAdapter<LatestFeedState>() {
            override fun createQuery(): String =
                "INSERT OR REPLACE INTO `widget_feed_state` (`widgetId`,`sources`,`generation`,`version`,`head`,`next`,`failed`,`anchor`) VALUES (?,?,?,?,?,?,?,?)"

            // Bind indexes are 1-based and must follow the column order in createQuery; reordering
            // either side without the other writes values into the wrong columns.
            override fun bind(
                statement: SQLiteStatement,
                entity: LatestFeedState
            ) {
                statement.bindLong(index = 1, value = entity.widgetId.toLong())
                statement.bindText(index = 2, value = entity.sources)
                statement.bindText(index = 3, value = entity.generation)
                statement.bindLong(index = 4, value = entity.version)
                statement.bindText(index = 5, value = entity.head)
                statement.bindText(index = 6, value = entity.next)
                // SQLite has no boolean type, so failed is stored as 1 or 0 and read back in
                // state(id) as nonzero means true.
                statement.bindLong(index = 7, value = if (entity.failed) 1L else 0L)
                statement.bindLong(index = 8, value = entity.anchor.toLong())
            }
        }

    /**
     * Writes a LatestFeedEntry with INSERT OR ABORT: a conflict on a unique key throws and leaves
     * the stored row unchanged.
     */
    private val insertAdapterOfLatestFeedEntry: EntityInsertAdapter<LatestFeedEntry> =
        object : EntityInsertAdapter<LatestFeedEntry>() {
            override fun createQuery(): String =
                "INSERT OR ABORT INTO `widget_feed_items` (`widgetId`,`key`,`ordinal`,`source`,`contentId`,`title`,`subtitle`,`url`,`imageUrl`,`date`) VALUES (?,?,?,?,?,?,?,?,?,?)"

            override fun bind(
                statement: SQLiteStatement,
                entity: LatestFeedEntry
            ) {
                statement.bindLong(index = 1, value = entity.widgetId.toLong())
                statement.bindText(index = 2, value = entity.key)
                statement.bindLong(index = 3, value = entity.ordinal.toLong())
                statement.bindText(index = 4, value = entity.source)
                statement.bindText(index = 5, value = entity.contentId)
                statement.bindText(index = 6, value = entity.title)
                // The entry is copied to a local first so the null check and the bind use the same
                // value; subtitle, imageUrl and date are the only nullable item columns here.
                val _tmpSubtitle: String? = entity.subtitle
                if (_tmpSubtitle == null) {
                    // bindText takes a non-null String, so a null value must be bound explicitly
                    // as SQL NULL.
                    statement.bindNull(index = 7)
                } else {
                    statement.bindText(index = 7, value = _tmpSubtitle)
                }
                statement.bindText(index = 8, value = entity.url)
                val _tmpImageUrl: String? = entity.imageUrl
                if (_tmpImageUrl == null) {
                    statement.bindNull(index = 9)
                } else {
                    statement.bindText(index = 9, value = _tmpImageUrl)
                }
                val _tmpDate: String? = entity.date
                if (_tmpDate == null) {
                    statement.bindNull(index = 10)
                } else {
                    statement.bindText(index = 10, value = _tmpDate)
                }
            }
        }

    /**
     * The insert runs inside its own transaction; a failure rolls back only this one write.
     */
    override fun state(value: LatestFeedState) {
        performBlocking(db = db, isReadOnly = false, inTransaction = true) { _connection ->
            insertAdapterOfLatestFeedState.insert(connection = _connection, entity = value)
        }
    }

    /**
     * A duplicate item surfaces here as an exception from the adapter, not as a silent skip.
     */
    override fun insert(value: LatestFeedEntry) {
        performBlocking(db = db, isReadOnly = false, inTransaction = true) { _connection ->
            insertAdapterOfLatestFeedEntry.insert(connection = _connection, entity = value)
        }
    }

    /**
     * Returns the state row for the widget, or null when none is stored; only the first matching
     * row is read.
     */
    override fun state(id: Int): LatestFeedState? {
        val _sql: String = "SELECT * FROM widget_feed_state WHERE widgetId=?"
        return performBlocking(db = db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(sql = _sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id.toLong())
                // Columns are found by name, not by position, because SELECT * gives no fixed
                // order in code; getColumnIndexOrThrow fails fast if a column is missing from the
                // result.
                val _columnIndexOfWidgetId: Int =
                    getColumnIndexOrThrow(stmt = _stmt, name = "widgetId")
                val _columnIndexOfSources: Int = getColumnIndexOrThrow(stmt = _stmt, name = "sources")
                val _columnIndexOfGeneration: Int =
                    getColumnIndexOrThrow(stmt = _stmt, name = "generation")
                val _columnIndexOfVersion: Int = getColumnIndexOrThrow(stmt = _stmt, name = "version")
                val _columnIndexOfHead: Int = getColumnIndexOrThrow(stmt = _stmt, name = "head")
                val _columnIndexOfNext: Int = getColumnIndexOrThrow(stmt = _stmt, name = "next")
                val _columnIndexOfFailed: Int = getColumnIndexOrThrow(stmt = _stmt, name = "failed")
                val _columnIndexOfAnchor: Int = getColumnIndexOrThrow(stmt = _stmt, name = "anchor")
                val _result: LatestFeedState?
                if (_stmt.step()) {
                    val _tmpWidgetId: Int
                    // Integer columns are read as Long and narrowed to Int for the Int fields.
                    _tmpWidgetId = _stmt.getLong(index = _columnIndexOfWidgetId).toInt()
                    val _tmpSources: String
                    _tmpSources = _stmt.getText(index = _columnIndexOfSources)
                    val _tmpGeneration: String
                    _tmpGeneration = _stmt.getText(index = _columnIndexOfGeneration)
                    val _tmpVersion: Long
                    _tmpVersion = _stmt.getLong(index = _columnIndexOfVersion)
                    val _tmpHead: String
                    _tmpHead = _stmt.getText(index = _columnIndexOfHead)
                    val _tmpNext: String
                    _tmpNext = _stmt.getText(index = _columnIndexOfNext)
                    val _tmpFailed: Boolean
                    val _tmp: Int
                    _tmp = _stmt.getLong(index = _columnIndexOfFailed).toInt()
                    // Any nonzero stored value counts as true, so 1 gives true and 0 gives false.
                    _tmpFailed = _tmp != 0
                    val _tmpAnchor: Int
                    _tmpAnchor = _stmt.getLong(index = _columnIndexOfAnchor).toInt()
                    _result =
                        LatestFeedState(
                            widgetId = _tmpWidgetId,
                            sources = _tmpSources,
                            generation = _tmpGeneration,
                            version = _tmpVersion,
                            head = _tmpHead,
                            next = _tmpNext,
                            failed = _tmpFailed,
                            anchor = _tmpAnchor,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts the widget's stored items; 0 means the widget has none.
     */
    override fun count(id: Int): Int {
        val _sql: String = "SELECT COUNT(*) FROM widget_feed_items WHERE widgetId=?"
        return performBlocking(db = db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(sql = _sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id.toLong())
                val _result: Int
                // COUNT(*) always yields exactly one row, so the else branch only keeps the result
                // definite.
                if (_stmt.step()) {
                    // The single result column has index 0 and is read by position, because the
                    // aggregate has no stable name to look up.
                    _result = _stmt.getLong(index = 0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Fetches the item at one ordinal for the widget, or null when that slot is empty. If several
     * rows share the pair, only the first one stepped is returned.
     */
    override fun row(
        id: Int,
        ordinal: Int
    ): LatestFeedEntry? {
        val _sql: String = "SELECT * FROM widget_feed_items WHERE widgetId=? AND ordinal=?"
        return performBlocking(db = db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(sql = _sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id.toLong())
                _argIndex = 2
                _stmt.bindLong(index = _argIndex, value = ordinal.toLong())
                val _columnIndexOfWidgetId: Int =
                    getColumnIndexOrThrow(stmt = _stmt, name = "widgetId")
                val _columnIndexOfKey: Int = getColumnIndexOrThrow(stmt = _stmt, name = "key")
                val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(stmt = _stmt, name = "ordinal")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(stmt = _stmt, name = "source")
                val _columnIndexOfContentId: Int =
                    getColumnIndexOrThrow(stmt = _stmt, name = "contentId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(stmt = _stmt, name = "title")
                val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(stmt = _stmt, name = "subtitle")
                val _columnIndexOfUrl: Int = getColumnIndexOrThrow(stmt = _stmt, name = "url")
                val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(stmt = _stmt, name = "imageUrl")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(stmt = _stmt, name = "date")
                val _result: LatestFeedEntry?
                if (_stmt.step()) {
                    val _tmpWidgetId: Int
                    _tmpWidgetId = _stmt.getLong(index = _columnIndexOfWidgetId).toInt()
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(index = _columnIndexOfKey)
                    val _tmpOrdinal: Int
                    _tmpOrdinal = _stmt.getLong(index = _columnIndexOfOrdinal).toInt()
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(index = _columnIndexOfSource)
                    val _tmpContentId: String
                    _tmpContentId = _stmt.getText(index = _columnIndexOfContentId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(index = _columnIndexOfTitle)
                    val _tmpSubtitle: String?
                    if (_stmt.isNull(index = _columnIndexOfSubtitle)) {
                        _tmpSubtitle = null
                    } else {
                        _tmpSubtitle = _stmt.getText(index = _columnIndexOfSubtitle)
                    }
                    val _tmpUrl: String
                    _tmpUrl = _stmt.getText(index = _columnIndexOfUrl)
                    val _tmpImageUrl: String?
                    if (_stmt.isNull(index = _columnIndexOfImageUrl)) {
                        _tmpImageUrl = null
                    } else {
                        _tmpImageUrl = _stmt.getText(index = _columnIndexOfImageUrl)
                    }
                    val _tmpDate: String?
                    if (_stmt.isNull(index = _columnIndexOfDate)) {
                        _tmpDate = null
                    } else {
                        _tmpDate = _stmt.getText(index = _columnIndexOfDate)
                    }
                    _result =
                        LatestFeedEntry(
                            widgetId = _tmpWidgetId,
                            key = _tmpKey,
                            ordinal = _tmpOrdinal,
                            source = _tmpSource,
                            contentId = _tmpContentId,
                            title = _tmpTitle,
                            subtitle = _tmpSubtitle,
                            url = _tmpUrl,
                            imageUrl = _tmpImageUrl,
                            date = _tmpDate,
                        )
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns up to limit items whose ordinal is at least start, in ascending ordinal order. For
     * example, with ordinals 0 to 9, start 4 and limit 3, the list is the items at 4, 5 and 6.
     * With start 8 and limit 5, only 8 and 9 come back.
     */
    override fun page(
        id: Int,
        start: Int,
        limit: Int
    ): List<LatestFeedEntry> {
        val _sql: String =
            "SELECT * FROM widget_feed_items WHERE widgetId=? AND ordinal>=? ORDER BY ordinal LIMIT ?"
        return performBlocking(db = db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(sql = _sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id.toLong())
                _argIndex = 2
                _stmt.bindLong(index = _argIndex, value = start.toLong())
                _argIndex = 3
                // A limit of 0 yields an empty list; in SQLite a negative LIMIT removes the cap,
                // so every item from start onward is returned.
                _stmt.bindLong(index = _argIndex, value = limit.toLong())
                val _columnIndexOfWidgetId: Int =
                    getColumnIndexOrThrow(stmt = _stmt, name = "widgetId")
                val _columnIndexOfKey: Int = getColumnIndexOrThrow(stmt = _stmt, name = "key")
                val _columnIndexOfOrdinal: Int = getColumnIndexOrThrow(stmt = _stmt, name = "ordinal")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(stmt = _stmt, name = "source")
                val _columnIndexOfContentId: Int =
                    getColumnIndexOrThrow(stmt = _stmt, name = "contentId")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(stmt = _stmt, name = "title")
                val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(stmt = _stmt, name = "subtitle")
                val _columnIndexOfUrl: Int = getColumnIndexOrThrow(stmt = _stmt, name = "url")
                val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(stmt = _stmt, name = "imageUrl")
                val _columnIndexOfDate: Int = getColumnIndexOrThrow(stmt = _stmt, name = "date")
                // The result starts empty and stays empty when nothing matches, so callers get an
                // empty list rather than null.
                val _result: MutableList<LatestFeedEntry> = mutableListOf()
                // Each step advances to the next row in ordinal order; the loop ends when step()
                // returns false after the last row.
                while (_stmt.step()) {
                    val _item: LatestFeedEntry
                    val _tmpWidgetId: Int
                    _tmpWidgetId = _stmt.getLong(index = _columnIndexOfWidgetId).toInt()
                    val _tmpKey: String
                    _tmpKey = _stmt.getText(index = _columnIndexOfKey)
                    val _tmpOrdinal: Int
                    _tmpOrdinal = _stmt.getLong(index = _columnIndexOfOrdinal).toInt()
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(index = _columnIndexOfSource)
                    val _tmpContentId: String
                    _tmpContentId = _stmt.getText(index = _columnIndexOfContentId)
                    val _tmpTitle: String
                    _tmpTitle = _stmt.getText(index = _columnIndexOfTitle)
                    val _tmpSubtitle: String?
                    if (_stmt.isNull(index = _columnIndexOfSubtitle)) {
                        _tmpSubtitle = null
                    } else {
                        _tmpSubtitle = _stmt.getText(index = _columnIndexOfSubtitle)
                    }
                    val _tmpUrl: String
                    _tmpUrl = _stmt.getText(index = _columnIndexOfUrl)
                    val _tmpImageUrl: String?
                    if (_stmt.isNull(index = _columnIndexOfImageUrl)) {
                        _tmpImageUrl = null
                    } else {
                        _tmpImageUrl = _stmt.getText(index = _columnIndexOfImageUrl)
                    }
                    val _tmpDate: String?
                    if (_stmt.isNull(index = _columnIndexOfDate)) {
                        _tmpDate = null
                    } else {
                        _tmpDate = _stmt.getText(index = _columnIndexOfDate)
                    }
                    _item =
                        LatestFeedEntry(
                            widgetId = _tmpWidgetId,
                            key = _tmpKey,
                            ordinal = _tmpOrdinal,
                            source = _tmpSource,
                            contentId = _tmpContentId,
                            title = _tmpTitle,
                            subtitle = _tmpSubtitle,
                            url = _tmpUrl,
                            imageUrl = _tmpImageUrl,
                            date = _tmpDate,
                        )
                    _result.add(element = _item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Reports whether the widget already holds an item with this key, without loading the row.
     * This check can come before insert so that ABORT does not throw.
     */
    override fun contains(
        id: Int,
        key: String
    ): Boolean {
        val _sql: String =
            "SELECT EXISTS(SELECT 1 FROM widget_feed_items WHERE widgetId=? AND `key`=?)"
        return performBlocking(db = db, isReadOnly = true, inTransaction = false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(sql = _sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id.toLong())
                _argIndex = 2
                _stmt.bindText(index = _argIndex, value = key)
                val _result: Boolean
                // EXISTS always yields one row holding 1 or 0, and any nonzero value maps to true.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(index = 0).toInt()
                    _result = _tmp != 0
                } else {
                    _result = false
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Deletes all of the widget's items inside a transaction; a widget with no items is a no-op.
     * The state row is left untouched, so clearing both tables takes this call and clearState,
     * each in its own transaction.
     */
    override fun clearItems(id: Int) {
        val _sql: String = "DELETE FROM widget_feed_items WHERE widgetId=?"
        return performBlocking(db = db, isReadOnly = false, inTransaction = true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(sql = _sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id.toLong())
                // A DELETE returns no rows, so step() runs the statement once and its result is
                // ignored.
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Removes the widget's state row; afterwards state(id) returns null until a new state is
     * written.
     */
    override fun clearState(id: Int) {
        val _sql: String = "DELETE FROM widget_feed_state WHERE widgetId=?"
        return performBlocking(db = db, isReadOnly = false, inTransaction = true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(sql = _sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(index = _argIndex, value = id.toLong())
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public companion object {
        /**
         * No type converters are required, because every stored field is an Int, Long, String or
         * Boolean that maps directly onto a SQLite column type.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
