package ru.dorvolia.android.data.library

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class LibraryDao_Impl(
  __db: RoomDatabase,
) : LibraryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfLibraryRecord: EntityInsertAdapter<LibraryRecord>

  private val __insertAdapterOfLibraryImportRecord: EntityInsertAdapter<LibraryImportRecord>

  private val __insertAdapterOfLibraryMetaRecord: EntityInsertAdapter<LibraryMetaRecord>

  private val __insertAdapterOfLibraryRemovalRecord: EntityInsertAdapter<LibraryRemovalRecord>

  private val __insertAdapterOfLibraryDirtyRecord: EntityInsertAdapter<LibraryDirtyRecord>
  init {
    this.__db = __db
    this.__insertAdapterOfLibraryRecord = object : EntityInsertAdapter<LibraryRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `library_items` (`owner`,`shelf`,`id`,`title`,`subtitle`,`imageUrl`,`workId`,`kind`,`addedAt`,`sourceUrl`,`syncJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryRecord) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.shelf)
        statement.bindText(3, entity.id)
        statement.bindText(4, entity.title)
        val _tmpSubtitle: String? = entity.subtitle
        if (_tmpSubtitle == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSubtitle)
        }
        val _tmpImageUrl: String? = entity.imageUrl
        if (_tmpImageUrl == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpImageUrl)
        }
        val _tmpWorkId: Long? = entity.workId
        if (_tmpWorkId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpWorkId)
        }
        val _tmpKind: String? = entity.kind
        if (_tmpKind == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpKind)
        }
        statement.bindLong(9, entity.addedAt)
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSourceUrl)
        }
        val _tmpSyncJson: String? = entity.syncJson
        if (_tmpSyncJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpSyncJson)
        }
      }
    }
    this.__insertAdapterOfLibraryImportRecord = object : EntityInsertAdapter<LibraryImportRecord>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `library_imports` (`owner`,`fingerprint`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryImportRecord) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.fingerprint)
      }
    }
    this.__insertAdapterOfLibraryMetaRecord = object : EntityInsertAdapter<LibraryMetaRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `library_sync_meta` (`owner`,`clock`,`initialized`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryMetaRecord) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.clock)
        val _tmp: Int = if (entity.initialized) 1 else 0
        statement.bindLong(3, _tmp.toLong())
      }
    }
    this.__insertAdapterOfLibraryRemovalRecord = object : EntityInsertAdapter<LibraryRemovalRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `library_tombstones` (`owner`,`shelf`,`id`,`removedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryRemovalRecord) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.shelf)
        statement.bindText(3, entity.id)
        statement.bindLong(4, entity.removedAt)
      }
    }
    this.__insertAdapterOfLibraryDirtyRecord = object : EntityInsertAdapter<LibraryDirtyRecord>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `library_dirty` (`owner`,`shelf`,`id`,`changedAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibraryDirtyRecord) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.shelf)
        statement.bindText(3, entity.id)
        statement.bindLong(4, entity.changedAt)
      }
    }
  }

  public override fun put(item: LibraryRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfLibraryRecord.insert(_connection, item)
  }

  public override fun imported(record: LibraryImportRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfLibraryImportRecord.insert(_connection, record)
  }

  public override fun meta(record: LibraryMetaRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfLibraryMetaRecord.insert(_connection, record)
  }

  public override fun removal(record: LibraryRemovalRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfLibraryRemovalRecord.insert(_connection, record)
  }

  public override fun dirty(record: LibraryDirtyRecord): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfLibraryDirtyRecord.insert(_connection, record)
  }

  public override fun counts(owner: String): List<LibraryShelfCount> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT shelf, COUNT(*) AS count FROM library_items WHERE owner=? GROUP BY shelf"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      val _result: MutableList<LibraryShelfCount> = mutableListOf()
      while (_stmt.step()) {
        val _item: LibraryShelfCount
        val _tmpShelf: String
        _tmpShelf = _stmt.getText(0)
        val _tmpCount: Int
        _tmpCount = _stmt.getLong(1).toInt()
        _item = LibraryShelfCount(_tmpShelf,_tmpCount)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun list(owner: String, shelf: String): List<LibraryRecord> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM library_items WHERE owner=? AND shelf=? ORDER BY addedAt DESC,id DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, shelf)
      val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
      val _columnIndexOfShelf: Int = getColumnIndexOrThrow(_stmt, "shelf")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
      val _columnIndexOfSyncJson: Int = getColumnIndexOrThrow(_stmt, "syncJson")
      val _result: MutableList<LibraryRecord> = mutableListOf()
      while (_stmt.step()) {
        val _item: LibraryRecord
        val _tmpOwner: String
        _tmpOwner = _stmt.getText(_columnIndexOfOwner)
        val _tmpShelf: String
        _tmpShelf = _stmt.getText(_columnIndexOfShelf)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpSubtitle: String?
        if (_stmt.isNull(_columnIndexOfSubtitle)) {
          _tmpSubtitle = null
        } else {
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
        }
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpWorkId: Long?
        if (_stmt.isNull(_columnIndexOfWorkId)) {
          _tmpWorkId = null
        } else {
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
        }
        val _tmpKind: String?
        if (_stmt.isNull(_columnIndexOfKind)) {
          _tmpKind = null
        } else {
          _tmpKind = _stmt.getText(_columnIndexOfKind)
        }
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpSourceUrl: String?
        if (_stmt.isNull(_columnIndexOfSourceUrl)) {
          _tmpSourceUrl = null
        } else {
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
        }
        val _tmpSyncJson: String?
        if (_stmt.isNull(_columnIndexOfSyncJson)) {
          _tmpSyncJson = null
        } else {
          _tmpSyncJson = _stmt.getText(_columnIndexOfSyncJson)
        }
        _item = LibraryRecord(_tmpOwner,_tmpShelf,_tmpId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpWorkId,_tmpKind,_tmpAddedAt,_tmpSourceUrl,_tmpSyncJson)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun page(
    owner: String,
    shelf: String,
    time: Long?,
    id: String?,
  ): List<LibraryRecord> = performBlocking(__db, true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM library_items WHERE owner=? AND shelf=? AND (? IS NULL OR addedAt<? OR (addedAt=? AND id<?)) ORDER BY addedAt DESC,id DESC LIMIT 100"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, shelf)
      _argIndex = 3
      if (time == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, time)
      }
      _argIndex = 4
      if (time == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, time)
      }
      _argIndex = 5
      if (time == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, time)
      }
      _argIndex = 6
      if (id == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, id)
      }
      val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
      val _columnIndexOfShelf: Int = getColumnIndexOrThrow(_stmt, "shelf")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
      val _columnIndexOfSyncJson: Int = getColumnIndexOrThrow(_stmt, "syncJson")
      val _result: MutableList<LibraryRecord> = mutableListOf()
      while (_stmt.step()) {
        val _item: LibraryRecord
        val _tmpOwner: String
        _tmpOwner = _stmt.getText(_columnIndexOfOwner)
        val _tmpShelf: String
        _tmpShelf = _stmt.getText(_columnIndexOfShelf)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpSubtitle: String?
        if (_stmt.isNull(_columnIndexOfSubtitle)) {
          _tmpSubtitle = null
        } else {
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
        }
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpWorkId: Long?
        if (_stmt.isNull(_columnIndexOfWorkId)) {
          _tmpWorkId = null
        } else {
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
        }
        val _tmpKind: String?
        if (_stmt.isNull(_columnIndexOfKind)) {
          _tmpKind = null
        } else {
          _tmpKind = _stmt.getText(_columnIndexOfKind)
        }
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpSourceUrl: String?
        if (_stmt.isNull(_columnIndexOfSourceUrl)) {
          _tmpSourceUrl = null
        } else {
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
        }
        val _tmpSyncJson: String?
        if (_stmt.isNull(_columnIndexOfSyncJson)) {
          _tmpSyncJson = null
        } else {
          _tmpSyncJson = _stmt.getText(_columnIndexOfSyncJson)
        }
        _item = LibraryRecord(_tmpOwner,_tmpShelf,_tmpId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpWorkId,_tmpKind,_tmpAddedAt,_tmpSourceUrl,_tmpSyncJson)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun item(
    owner: String,
    shelf: String,
    id: String,
  ): LibraryRecord? = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM library_items WHERE owner=? AND shelf=? AND id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, shelf)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
      val _columnIndexOfShelf: Int = getColumnIndexOrThrow(_stmt, "shelf")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
      val _columnIndexOfSyncJson: Int = getColumnIndexOrThrow(_stmt, "syncJson")
      val _result: LibraryRecord?
      if (_stmt.step()) {
        val _tmpOwner: String
        _tmpOwner = _stmt.getText(_columnIndexOfOwner)
        val _tmpShelf: String
        _tmpShelf = _stmt.getText(_columnIndexOfShelf)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpSubtitle: String?
        if (_stmt.isNull(_columnIndexOfSubtitle)) {
          _tmpSubtitle = null
        } else {
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
        }
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpWorkId: Long?
        if (_stmt.isNull(_columnIndexOfWorkId)) {
          _tmpWorkId = null
        } else {
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
        }
        val _tmpKind: String?
        if (_stmt.isNull(_columnIndexOfKind)) {
          _tmpKind = null
        } else {
          _tmpKind = _stmt.getText(_columnIndexOfKind)
        }
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpSourceUrl: String?
        if (_stmt.isNull(_columnIndexOfSourceUrl)) {
          _tmpSourceUrl = null
        } else {
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
        }
        val _tmpSyncJson: String?
        if (_stmt.isNull(_columnIndexOfSyncJson)) {
          _tmpSyncJson = null
        } else {
          _tmpSyncJson = _stmt.getText(_columnIndexOfSyncJson)
        }
        _result = LibraryRecord(_tmpOwner,_tmpShelf,_tmpId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpWorkId,_tmpKind,_tmpAddedAt,_tmpSourceUrl,_tmpSyncJson)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun removals(owner: String): List<LibraryRemovalRecord> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM library_tombstones WHERE owner=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
      val _columnIndexOfShelf: Int = getColumnIndexOrThrow(_stmt, "shelf")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRemovedAt: Int = getColumnIndexOrThrow(_stmt, "removedAt")
      val _result: MutableList<LibraryRemovalRecord> = mutableListOf()
      while (_stmt.step()) {
        val _item: LibraryRemovalRecord
        val _tmpOwner: String
        _tmpOwner = _stmt.getText(_columnIndexOfOwner)
        val _tmpShelf: String
        _tmpShelf = _stmt.getText(_columnIndexOfShelf)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpRemovedAt: Long
        _tmpRemovedAt = _stmt.getLong(_columnIndexOfRemovedAt)
        _item = LibraryRemovalRecord(_tmpOwner,_tmpShelf,_tmpId,_tmpRemovedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun all(owner: String): List<LibraryRecord> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM library_items WHERE owner=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
      val _columnIndexOfShelf: Int = getColumnIndexOrThrow(_stmt, "shelf")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
      val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
      val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
      val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
      val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
      val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
      val _columnIndexOfSyncJson: Int = getColumnIndexOrThrow(_stmt, "syncJson")
      val _result: MutableList<LibraryRecord> = mutableListOf()
      while (_stmt.step()) {
        val _item: LibraryRecord
        val _tmpOwner: String
        _tmpOwner = _stmt.getText(_columnIndexOfOwner)
        val _tmpShelf: String
        _tmpShelf = _stmt.getText(_columnIndexOfShelf)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpSubtitle: String?
        if (_stmt.isNull(_columnIndexOfSubtitle)) {
          _tmpSubtitle = null
        } else {
          _tmpSubtitle = _stmt.getText(_columnIndexOfSubtitle)
        }
        val _tmpImageUrl: String?
        if (_stmt.isNull(_columnIndexOfImageUrl)) {
          _tmpImageUrl = null
        } else {
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
        }
        val _tmpWorkId: Long?
        if (_stmt.isNull(_columnIndexOfWorkId)) {
          _tmpWorkId = null
        } else {
          _tmpWorkId = _stmt.getLong(_columnIndexOfWorkId)
        }
        val _tmpKind: String?
        if (_stmt.isNull(_columnIndexOfKind)) {
          _tmpKind = null
        } else {
          _tmpKind = _stmt.getText(_columnIndexOfKind)
        }
        val _tmpAddedAt: Long
        _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
        val _tmpSourceUrl: String?
        if (_stmt.isNull(_columnIndexOfSourceUrl)) {
          _tmpSourceUrl = null
        } else {
          _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
        }
        val _tmpSyncJson: String?
        if (_stmt.isNull(_columnIndexOfSyncJson)) {
          _tmpSyncJson = null
        } else {
          _tmpSyncJson = _stmt.getText(_columnIndexOfSyncJson)
        }
        _item = LibraryRecord(_tmpOwner,_tmpShelf,_tmpId,_tmpTitle,_tmpSubtitle,_tmpImageUrl,_tmpWorkId,_tmpKind,_tmpAddedAt,_tmpSourceUrl,_tmpSyncJson)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun imported(owner: String, fingerprint: String): Boolean = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM library_imports WHERE owner=? AND fingerprint=?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, fingerprint)
      val _result: Boolean
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp != 0
      } else {
        _result = false
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun meta(owner: String): LibraryMetaRecord? = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM library_sync_meta WHERE owner=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
      val _columnIndexOfClock: Int = getColumnIndexOrThrow(_stmt, "clock")
      val _columnIndexOfInitialized: Int = getColumnIndexOrThrow(_stmt, "initialized")
      val _result: LibraryMetaRecord?
      if (_stmt.step()) {
        val _tmpOwner: String
        _tmpOwner = _stmt.getText(_columnIndexOfOwner)
        val _tmpClock: Long
        _tmpClock = _stmt.getLong(_columnIndexOfClock)
        val _tmpInitialized: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfInitialized).toInt()
        _tmpInitialized = _tmp != 0
        _result = LibraryMetaRecord(_tmpOwner,_tmpClock,_tmpInitialized)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun removedAt(
    owner: String,
    shelf: String,
    id: String,
  ): Long? = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT removedAt FROM library_tombstones WHERE owner=? AND shelf=? AND id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, shelf)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      val _result: Long?
      if (_stmt.step()) {
        val _tmp: Long?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun changedAt(
    owner: String,
    shelf: String,
    id: String,
  ): Long? = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT changedAt FROM library_dirty WHERE owner=? AND shelf=? AND id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, shelf)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      val _result: Long?
      if (_stmt.step()) {
        val _tmp: Long?
        if (_stmt.isNull(0)) {
          _tmp = null
        } else {
          _tmp = _stmt.getLong(0)
        }
        _result = _tmp
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun dirty(owner: String): List<LibraryDirtyRecord> = performBlocking(__db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM library_dirty WHERE owner=? ORDER BY changedAt,id LIMIT 100"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
      val _columnIndexOfShelf: Int = getColumnIndexOrThrow(_stmt, "shelf")
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfChangedAt: Int = getColumnIndexOrThrow(_stmt, "changedAt")
      val _result: MutableList<LibraryDirtyRecord> = mutableListOf()
      while (_stmt.step()) {
        val _item: LibraryDirtyRecord
        val _tmpOwner: String
        _tmpOwner = _stmt.getText(_columnIndexOfOwner)
        val _tmpShelf: String
        _tmpShelf = _stmt.getText(_columnIndexOfShelf)
        val _tmpId: String
        _tmpId = _stmt.getText(_columnIndexOfId)
        val _tmpChangedAt: Long
        _tmpChangedAt = _stmt.getLong(_columnIndexOfChangedAt)
        _item = LibraryDirtyRecord(_tmpOwner,_tmpShelf,_tmpId,_tmpChangedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  public override fun clearRemovals(owner: String): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM library_tombstones WHERE owner=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override fun remove(
    owner: String,
    shelf: String,
    id: String,
  ): Int = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM library_items WHERE owner=? AND shelf=? AND id=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, shelf)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override fun clear(owner: String, shelf: String): Int = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM library_items WHERE owner=? AND shelf=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, shelf)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override fun artwork(
    owner: String,
    workId: Long,
    url: String,
  ): Int = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "UPDATE library_items SET imageUrl=? WHERE owner=? AND workId=? AND (imageUrl IS NULL OR imageUrl='')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, url)
      _argIndex = 2
      _stmt.bindText(_argIndex, owner)
      _argIndex = 3
      _stmt.bindLong(_argIndex, workId)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override fun title(
    owner: String,
    shelf: String,
    id: String,
    title: String,
    author: String?,
    image: String?,
  ): Int = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "UPDATE library_items SET title=?,subtitle=?,imageUrl=? WHERE owner=? AND shelf=? AND id=? AND (title LIKE 'Произведение №%' OR title='Название уточняется' OR title='Произведение')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      if (author == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, author)
      }
      _argIndex = 3
      if (image == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, image)
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, owner)
      _argIndex = 5
      _stmt.bindText(_argIndex, shelf)
      _argIndex = 6
      _stmt.bindText(_argIndex, id)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  public override fun clearThrough(
    owner: String,
    shelf: String,
    id: String,
    time: Long,
  ): Unit = performBlocking(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM library_dirty WHERE owner=? AND shelf=? AND id=? AND changedAt<=?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _argIndex = 2
      _stmt.bindText(_argIndex, shelf)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _argIndex = 4
      _stmt.bindLong(_argIndex, time)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
