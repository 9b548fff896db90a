package ru.dorvolia.android.player

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
class PlaybackDao_Impl(
  __db: RoomDatabase,
) : PlaybackDao {
  private val db: RoomDatabase

  private val __insertAdapterOfPlaybackQueueRecord: EntityInsertAdapter<PlaybackQueueRecord>

  private val __insertAdapterOfPlaybackPositionRecord: EntityInsertAdapter<PlaybackPositionRecord>

  private val __insertAdapterOfPlaybackDirtyRecord: EntityInsertAdapter<PlaybackDirtyRecord>

  private val __insertAdapterOfPlaybackDirtyRecord_1: EntityInsertAdapter<PlaybackDirtyRecord>

  private val __insertAdapterOfPlaybackSyncRecord: EntityInsertAdapter<PlaybackSyncRecord>
  init {
    this.db = __db
    this.__insertAdapterOfPlaybackQueueRecord = object : EntityInsertAdapter<PlaybackQueueRecord>() {
      override fun createQuery(): String = "INSERT OR REPLACE INTO `queues` (`owner`,`id`,`title`,`trackIndex`,`speed`,`repeatMode`,`shuffle`,`tracksFile`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: PlaybackQueueRecord) {
        statement.bindText(1, entity.owner)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.title)
        statement.bindLong(4, entity.trackIndex.toLong())
        statement.bindDouble(5, entity.speed.toDouble())
        statement.bindLong(6, entity.repeatMode.toLong())
        val _tmp: Int = if (entity.shuffle) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindText(8, entity.tracksFile)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    this.__insertAdapterOfPlaybackPositionRecord = object : EntityInsertAdapter<PlaybackPositionRecord>() {
      override fun createQuery(): String = "INSERT OR REPLACE INTO `positions` (`owner`,`fileId`,`time`,`duration`,`finished`,`wasStarted`,`updatedAt`,`workId`,`kind`) VALUES (?,?,?,?,?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: PlaybackPositionRecord) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.fileId)
        val _tmpValue: FilePosition = entity.value
        statement.bindLong(3, _tmpValue.time)
        statement.bindLong(4, _tmpValue.duration)
        val _tmp: Int = if (_tmpValue.finished) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        val _tmp_1: Int = if (_tmpValue.wasStarted) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        statement.bindLong(7, _tmpValue.updatedAt)
        statement.bindText(8, _tmpValue.workId)
        statement.bindText(9, _tmpValue.kind)
      }
    }
    this.__insertAdapterOfPlaybackDirtyRecord = object : EntityInsertAdapter<PlaybackDirtyRecord>() {
      override fun createQuery(): String = "INSERT OR REPLACE INTO `dirty_positions` (`owner`,`fileId`,`updatedAt`) VALUES (?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: PlaybackDirtyRecord) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.fileId)
        statement.bindLong(3, entity.updatedAt)
      }
    }
    this.__insertAdapterOfPlaybackDirtyRecord_1 = object : EntityInsertAdapter<PlaybackDirtyRecord>() {
      override fun createQuery(): String = "INSERT OR IGNORE INTO `dirty_positions` (`owner`,`fileId`,`updatedAt`) VALUES (?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: PlaybackDirtyRecord) {
        statement.bindText(1, entity.owner)
        statement.bindLong(2, entity.fileId)
        statement.bindLong(3, entity.updatedAt)
      }
    }
    this.__insertAdapterOfPlaybackSyncRecord = object : EntityInsertAdapter<PlaybackSyncRecord>() {
      override fun createQuery(): String = "INSERT OR IGNORE INTO `sync_meta` (`owner`) VALUES (?)"

      override fun bind(statement: SQLiteStatement, entity: PlaybackSyncRecord) {
        statement.bindText(1, entity.owner)
      }
    }
  }

  override fun queue(record: PlaybackQueueRecord) {
    return performBlocking(db, false, true) { _connection ->
      __insertAdapterOfPlaybackQueueRecord.insert(_connection, record)
    }
  }

  override fun position(record: PlaybackPositionRecord) {
    return performBlocking(db, false, true) { _connection ->
      __insertAdapterOfPlaybackPositionRecord.insert(_connection, record)
    }
  }

  override fun dirty(record: PlaybackDirtyRecord) {
    return performBlocking(db, false, true) { _connection ->
      __insertAdapterOfPlaybackDirtyRecord.insert(_connection, record)
    }
  }

  override fun dirtyIfAbsent(record: PlaybackDirtyRecord) {
    return performBlocking(db, false, true) { _connection ->
      __insertAdapterOfPlaybackDirtyRecord_1.insert(_connection, record)
    }
  }

  override fun prepared(record: PlaybackSyncRecord) {
    return performBlocking(db, false, true) { _connection ->
      __insertAdapterOfPlaybackSyncRecord.insert(_connection, record)
    }
  }

  override fun queue(owner: String): PlaybackQueueRecord? {
    val _sql: String = "SELECT * FROM queues WHERE owner=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTrackIndex: Int = getColumnIndexOrThrow(_stmt, "trackIndex")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfRepeatMode: Int = getColumnIndexOrThrow(_stmt, "repeatMode")
        val _columnIndexOfShuffle: Int = getColumnIndexOrThrow(_stmt, "shuffle")
        val _columnIndexOfTracksFile: Int = getColumnIndexOrThrow(_stmt, "tracksFile")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: PlaybackQueueRecord?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTrackIndex: Int
          _tmpTrackIndex = _stmt.getLong(_columnIndexOfTrackIndex).toInt()
          val _tmpSpeed: Float
          _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          val _tmpRepeatMode: Int
          _tmpRepeatMode = _stmt.getLong(_columnIndexOfRepeatMode).toInt()
          val _tmpShuffle: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShuffle).toInt()
          _tmpShuffle = _tmp != 0
          val _tmpTracksFile: String
          _tmpTracksFile = _stmt.getText(_columnIndexOfTracksFile)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = PlaybackQueueRecord(_tmpOwner,_tmpId,_tmpTitle,_tmpTrackIndex,_tmpSpeed,_tmpRepeatMode,_tmpShuffle,_tmpTracksFile,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun queues(): List<PlaybackQueueRecord> {
    val _sql: String = "SELECT * FROM queues"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTrackIndex: Int = getColumnIndexOrThrow(_stmt, "trackIndex")
        val _columnIndexOfSpeed: Int = getColumnIndexOrThrow(_stmt, "speed")
        val _columnIndexOfRepeatMode: Int = getColumnIndexOrThrow(_stmt, "repeatMode")
        val _columnIndexOfShuffle: Int = getColumnIndexOrThrow(_stmt, "shuffle")
        val _columnIndexOfTracksFile: Int = getColumnIndexOrThrow(_stmt, "tracksFile")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<PlaybackQueueRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackQueueRecord
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTrackIndex: Int
          _tmpTrackIndex = _stmt.getLong(_columnIndexOfTrackIndex).toInt()
          val _tmpSpeed: Float
          _tmpSpeed = _stmt.getDouble(_columnIndexOfSpeed).toFloat()
          val _tmpRepeatMode: Int
          _tmpRepeatMode = _stmt.getLong(_columnIndexOfRepeatMode).toInt()
          val _tmpShuffle: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfShuffle).toInt()
          _tmpShuffle = _tmp != 0
          val _tmpTracksFile: String
          _tmpTracksFile = _stmt.getText(_columnIndexOfTracksFile)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PlaybackQueueRecord(_tmpOwner,_tmpId,_tmpTitle,_tmpTrackIndex,_tmpSpeed,_tmpRepeatMode,_tmpShuffle,_tmpTracksFile,_tmpUpdatedAt)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun position(owner: String, id: Long): PlaybackPositionRecord? {
    val _sql: String = "SELECT * FROM positions WHERE owner=? AND fileId=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfFinished: Int = getColumnIndexOrThrow(_stmt, "finished")
        val _columnIndexOfWasStarted: Int = getColumnIndexOrThrow(_stmt, "wasStarted")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: PlaybackPositionRecord?
        if (_stmt.step()) {
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpValue: FilePosition
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpFinished: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFinished).toInt()
          _tmpFinished = _tmp != 0
          val _tmpWasStarted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWasStarted).toInt()
          _tmpWasStarted = _tmp_1 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_columnIndexOfWorkId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          _tmpValue = FilePosition(_tmpTime,_tmpDuration,_tmpFinished,_tmpWasStarted,_tmpUpdatedAt,_tmpWorkId,_tmpKind)
          _result = PlaybackPositionRecord(_tmpOwner,_tmpFileId,_tmpValue)
        } else {
          _result = null
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun positions(owner: String): List<PlaybackPositionRecord> {
    val _sql: String = "SELECT * FROM positions WHERE owner=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfFinished: Int = getColumnIndexOrThrow(_stmt, "finished")
        val _columnIndexOfWasStarted: Int = getColumnIndexOrThrow(_stmt, "wasStarted")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<PlaybackPositionRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackPositionRecord
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpValue: FilePosition
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpFinished: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFinished).toInt()
          _tmpFinished = _tmp != 0
          val _tmpWasStarted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWasStarted).toInt()
          _tmpWasStarted = _tmp_1 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_columnIndexOfWorkId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          _tmpValue = FilePosition(_tmpTime,_tmpDuration,_tmpFinished,_tmpWasStarted,_tmpUpdatedAt,_tmpWorkId,_tmpKind)
          _item = PlaybackPositionRecord(_tmpOwner,_tmpFileId,_tmpValue)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun clock(owner: String): Long {
    val _sql: String = "SELECT COALESCE(MAX(updatedAt),0) FROM positions WHERE owner=?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Long
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun positionCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM positions"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun dirty(owner: String): List<PlaybackPositionRecord> {
    val _sql: String = "SELECT p.* FROM positions p JOIN dirty_positions d ON p.owner=d.owner AND p.fileId=d.fileId WHERE p.owner=? ORDER BY d.updatedAt,p.fileId LIMIT 250"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfFileId: Int = getColumnIndexOrThrow(_stmt, "fileId")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfFinished: Int = getColumnIndexOrThrow(_stmt, "finished")
        val _columnIndexOfWasStarted: Int = getColumnIndexOrThrow(_stmt, "wasStarted")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfWorkId: Int = getColumnIndexOrThrow(_stmt, "workId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _result: MutableList<PlaybackPositionRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaybackPositionRecord
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpFileId: Long
          _tmpFileId = _stmt.getLong(_columnIndexOfFileId)
          val _tmpValue: FilePosition
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpFinished: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFinished).toInt()
          _tmpFinished = _tmp != 0
          val _tmpWasStarted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfWasStarted).toInt()
          _tmpWasStarted = _tmp_1 != 0
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpWorkId: String
          _tmpWorkId = _stmt.getText(_columnIndexOfWorkId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          _tmpValue = FilePosition(_tmpTime,_tmpDuration,_tmpFinished,_tmpWasStarted,_tmpUpdatedAt,_tmpWorkId,_tmpKind)
          _item = PlaybackPositionRecord(_tmpOwner,_tmpFileId,_tmpValue)
          _result.add(_item)
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun prepared(owner: String): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM sync_meta WHERE owner=?)"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Boolean
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        return@performBlocking _result
      } finally {
        _stmt.close()
      }
    }
  }

  override fun clearQueue(owner: String) {
    val _sql: String = "DELETE FROM queues WHERE owner=?"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override fun trimQueues() {
    val _sql: String = "DELETE FROM queues WHERE rowid NOT IN (SELECT rowid FROM queues ORDER BY updatedAt DESC,rowid DESC LIMIT 4)"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override fun removePosition(owner: String, id: Long) {
    val _sql: String = "DELETE FROM positions WHERE owner=? AND fileId=?"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override fun clearThrough(
    owner: String,
    id: Long,
    time: Long,
  ) {
    val _sql: String = "DELETE FROM dirty_positions WHERE owner=? AND fileId=? AND updatedAt<=?"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindLong(_argIndex, time)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override fun trimPositions(owner: String?, fileId: Long) {
    val _sql: String = "DELETE FROM positions WHERE rowid NOT IN (SELECT rowid FROM positions ORDER BY CASE WHEN owner=? AND fileId=? THEN 1 ELSE 0 END DESC,updatedAt DESC,rowid DESC LIMIT 400)"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (owner == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, owner)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, fileId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override fun trimDirty() {
    val _sql: String = "DELETE FROM dirty_positions WHERE NOT EXISTS(SELECT 1 FROM positions p WHERE p.owner=dirty_positions.owner AND p.fileId=dirty_positions.fileId)"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  override fun trimMeta() {
    val _sql: String = "DELETE FROM sync_meta WHERE owner NOT IN (SELECT owner FROM positions UNION SELECT owner FROM queues)"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
