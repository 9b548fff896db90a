/*
 * Keeps per-owner account state (player progress, playback speed, PDF reading progress) in a local
 * database and reconciles it with a server. Every database call goes through io, which runs on
 * Dispatchers.IO while holding one lock, so each call sees a consistent set of rows. Local writes
 * are marked dirty unless the owner is "guest". dirty lists the rows to upload, acknowledge clears
 * the flags the server confirms, and merge applies newer remote values as clean rows.
 * decodeAccountState and validAccountValue filter server JSON into AccountValue lists before they
 * are merged.
 */
package ru.dorvolia.android.data.sync

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import org.json.JSONObject
import ru.dorvolia.android.data.reading.pdf.PdfRecord
import ru.dorvolia.android.data.storage.BoundedCache
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.data.library.libraryTimestamp

class AccountStateStore(context: Context) {
  private val database = AccountStateDatabase.open(context)
  private val dao = database.records()
  private val lock = Any()
  /**
   * Starts at Long.MIN_VALUE, so no capture is rejected by this guard until some owner has been
   * evicted from revisions.
   */
  private var retiredCaptureClock = Long.MIN_VALUE
  // Evicted owners leave their newest capture time behind so older captures are still rejected.
  private val revisions = BoundedCache<String, Long>(16) { _, seen -> retiredCaptureClock = maxOf(retiredCaptureClock, seen) }
  /**
   * Carries the owner whose state changed; the extra buffer lets tryEmit return without suspending
   * while collectors lag.
   */
  private val mutableChanges = MutableSharedFlow<String>(extraBufferCapacity = 16)
  val changes = mutableChanges.asSharedFlow()

  /**
   * Null when no speed row exists or its body does not parse as a float.
   */
  suspend fun speed(owner: String): Float? = io { read(owner, "dorvolia_player_speed", "")?.body?.toFloatOrNull() }

  suspend fun pdf(owner: String, id: Long): PdfRecord? = io {
    read(owner, "dorvolia_pdf_progress", id.toString())?.let { pdfRecord(it.id, it.body, owner) }
  }

  suspend fun recordPdf(record: PdfRecord) = io {
    if (record.bookId <= 0L) return@io
    val existing = read(record.owner, "dorvolia_pdf_progress", record.bookId.toString())
    // Only strictly older saves are dropped: stored updatedAt 100 with savedAt 90 is skipped,
    // while savedAt 100 continues.
    if ((existing?.updatedAt ?: 0L) > record.position.savedAt) return@io
    val current = existing?.let { pdfRecord(it.id, it.body, record.owner) }
    // Compares with savedAt ignored, so saving the same position and page count again writes
    // nothing and emits no change.
    if (current?.position?.copy(savedAt = record.position.savedAt) == record.position &&
      current?.totalPages == record.totalPages
    ) return@io
    // Keeps each row's updatedAt strictly increasing: savedAt 100 over stored 100 gives 101, and
    // savedAt 150 over stored 100 gives 150.
    val updatedAt = maxOf(record.position.savedAt, (existing?.updatedAt ?: 0L) + 1)
    val body = record.syncJson(updatedAt).toString()
    // Parses the serialized body back, so only bodies that pdfRecord accepts reach the database.
    if (pdfRecord(record.bookId.toString(), body, record.owner) == null) return@io
    database.transaction {
      // Guest rows stay clean and never upload; claimGuest later moves them to a real owner as
      // dirty rows.
      write(record.owner, AccountValue("dorvolia_pdf_progress", record.bookId.toString(), body, updatedAt), dirty = record.owner != "guest")
      dao.trimPdf(record.owner)
      dao.trim()
    }
    mutableChanges.tryEmit(record.owner)
  }

  suspend fun recordQueue(owner: String, queue: PlaybackQueue, capturedAt: Long, seconds: Long) = io {
    // An index outside the track list saves nothing.
    val track = queue.tracks.getOrNull(queue.index) ?: return@io
    val workId = track.workId.toLongOrNull()?.takeIf { it > 0L } ?: return@io
    val capture = revisions[owner]
    // For an owner no longer cached, captures at or before the newest evicted capture are dropped:
    // with retired 500, capturedAt 480 is ignored.
    if (capture == null && capturedAt <= retiredCaptureClock) return@io
    val capturedRevision = capture ?: 0L
    // A cached owner needs a strictly newer capture.
    if (capturedRevision >= capturedAt) return@io
    // saveLocal validates this body, so a track whose fileId is not a positive number leaves the
    // player state unsaved while the last kind and speed can still be written.
    val state = JSONObject()
      .put("v", 2)
      .put("workId", track.workId)
      .put("workHref", "https://library.example/${track.workId}/")
      .put("currentIndex", queue.index)
      .put("currentTime", seconds)
      .put("updatedAt", capturedAt)
      .put("currentTrack", JSONObject()
        .put("id", track.fileId)
        .put("type", track.kind)
        .put("title", track.title)
        .put("src", track.url)
        .put("cover", track.cover)
        .put("workImage", track.cover)
        .put("artist", track.artist)
        .put("workAuthor", track.artist)
        .put("workTitle", track.workTitle)
        .put("duration", track.durationSeconds))
      .toString()
    database.transaction {
      saveLocal(owner, "dorvolia_player_${track.kind}", state, capturedAt)
      saveLocal(owner, "dorvolia_player_last_kind", track.kind, capturedAt, onlyIfChanged = true)
      saveLocal(owner, "dorvolia_player_speed", queue.speed.toString(), capturedAt, onlyIfChanged = true)
      dao.trim()
      dao.trimPdf(owner)
    }
    // Recorded only after the transaction completes, so a failed write does not advance the
    // owner's clock.
    revisions[owner] = capturedAt
    mutableChanges.tryEmit(owner)
  }

  /**
   * Invalid bodies are dropped silently. onlyIfChanged skips identical bodies so their timestamp
   * is not bumped.
   */
  private fun saveLocal(owner: String, key: String, body: String, baseline: Long, onlyIfChanged: Boolean = false) {
    if (!validAccountValue(key, body)) return
    val current = read(owner, key, "")
    if (onlyIfChanged && current?.body == body) return
    val updatedAt = maxOf(baseline, (current?.updatedAt ?: 0L) + 1)
    write(owner, AccountValue(key, "", body, updatedAt), dirty = owner != "guest")
  }

  /**
   * A guest never reports rows to upload.
   */
  internal suspend fun dirty(owner: String) = io {
    if (owner == "guest") emptyList() else dao.dirty(owner).map { it.value() }
  }

  internal suspend fun merge(owner: String, values: List<AccountValue>) = io {
    database.transaction {
      // Saved items are decoded from the server but never merged here.
      values.filterNot { it.key == "dorvolia_saved_items" }.forEach { remote ->
        val current = read(owner, remote.key, remote.id)
        // On a timestamp tie the local row wins.
        if (current != null && remote.updatedAt <= current.updatedAt) return@forEach
        // Overwrites a dirty local row too, as long as the remote value is strictly newer.
        write(owner, remote, dirty = false)
      }
      dao.trim()
      dao.trimPdf(owner)
    }
  }

  internal suspend fun acknowledge(owner: String, sent: List<AccountValue>, confirmed: List<AccountValue>) = io {
    database.transaction {
      sent.filterNot { it.key == "dorvolia_saved_items" }.forEach { value ->
        val remote = confirmed.find { it.key == value.key && it.id == value.id }
        // Only clear the dirty flag once the server holds this exact value or a newer one.
        if (remote == null || remote.updatedAt <= value.updatedAt && (remote.updatedAt != value.updatedAt || remote.body != value.body)) return@forEach
        // For sent updatedAt 200, a confirmed 250, or 200 with the same body, clears the flag;
        // 150, or 200 with another body, leaves the row dirty.
        dao.acknowledge(owner, value.key, value.id, value.updatedAt)
      }
    }
  }

  internal suspend fun claimGuest(owner: String) = io {
    // Skips the transaction and the change event when there are no guest rows.
    if (dao.all("guest").isEmpty()) return@io
    database.transaction {
      dao.all("guest").forEach { guest ->
        val current = read(owner, guest.key, guest.id)
        // A guest row replaces the owner's row only if strictly newer, and it is removed whether
        // or not it was copied.
        if (current == null || guest.updatedAt > current.updatedAt) write(owner, guest.value(), dirty = true)
        dao.remove("guest", guest.key, guest.id)
      }
    }
    mutableChanges.tryEmit(owner)
  }

  private fun read(owner: String, key: String, id: String) = dao.get(owner, key, id)?.value()

  private fun write(owner: String, value: AccountValue, dirty: Boolean) {
    dao.put(AccountRecord(owner, value.key, value.id, value.body, value.updatedAt, dirty))
  }

  /**
   * The block is not a suspend function, so the lock is never held across a suspension point.
   */
  private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { synchronized(lock) { block() } }
}

const val ratingsKey = "dorvolia_work_ratings"

val accountScalarKeys = setOf("dorvolia_player_audio", "dorvolia_player_video", "dorvolia_player_last_kind", "dorvolia_player_speed", "dorvolia_player_volume")

/**
 * Each collection is parsed in its own try, so a malformed ratings string does not discard the
 * other sections. A scalar without a positive timestamp in meta is skipped.
 */
fun decodeAccountState(data: JSONObject, meta: JSONObject?): List<AccountValue> {
  val values = mutableListOf<AccountValue>()
  accountScalarKeys.forEach { key ->
    val body = data.optString(key)
    val updatedAt = libraryTimestamp(meta?.opt(key))
    if (updatedAt > 0 && validAccountValue(key, body)) values += AccountValue(key, "", body, updatedAt)
  }
  try {
    val stored = JSONObject(data.optString(ratingsKey, "{}"))
    stored.keys().forEach { id ->
      val value = stored.optJSONObject(id) ?: return@forEach
      val updatedAt = libraryTimestamp(value.opt("updatedAt"))
      val workId = id.toLongOrNull()
      // Ratings need a positive numeric id, a positive updatedAt and serialized JSON of at most
      // 2048 characters.
      if (workId != null && workId > 0 && updatedAt > 0 && value.toString().length <= 2048) {
        values += AccountValue(ratingsKey, id, value.toString(), updatedAt)
      }
    }
  } catch (e: Exception) {
  }
  try {
    val stored = JSONObject(data.optString("dorvolia_saved_items", "{}"))
    stored.keys().forEach { key ->
      val value = stored.optJSONObject(key) ?: return@forEach
      val updatedAt = libraryTimestamp(value.opt("updatedAt"))
      val deleted = value.opt("deleted")
      // deleted must be a real Boolean; entries that are not deleted also need a value object.
      if (key.length <= 2100 && updatedAt > 0 && deleted is Boolean && (deleted || value.optJSONObject("value") != null)) {
        values += AccountValue("dorvolia_saved_items", key, value.toString(), updatedAt)
      }
    }
  } catch (e: Exception) {
  }
  try {
    val stored = JSONObject(data.optString("dorvolia_pdf_progress", "{}"))
    stored.keys().forEach { key ->
      val value = stored.optJSONObject(key) ?: return@forEach
      // "guest" is passed only so the entry can be parsed; its savedAt becomes the row timestamp.
      val record = pdfRecord(key, value.toString(), "guest") ?: return@forEach
      values += AccountValue("dorvolia_pdf_progress", key, value.toString(), record.position.savedAt)
    }
  } catch (e: Exception) {
  }
  return values
}

internal fun validAccountValue(key: String, body: String): Boolean {
  // Measured in encoded bytes, so bodies over 16 KiB are rejected even if they have fewer
  // characters.
  val bodySize = body.toByteArray().size
  if (bodySize > 16 * 1024) return false
  if (key == "dorvolia_player_speed") return body.toFloatOrNull()?.let { it.isFinite() && it in 0.5f..2f } == true
  if (key == "dorvolia_player_last_kind") return body in setOf("audio", "video")
  if (key == "dorvolia_player_volume") return body.toFloatOrNull()?.let { it.isFinite() && it in 0f..1f } == true
  // Any other key fails here, including ratings, saved items and PDF progress.
  if (key != "dorvolia_player_audio" && key != "dorvolia_player_video") return false
  // Malformed JSON yields false instead of throwing.
  return runCatching {
    val value = JSONObject(body)
    value.optInt("v") == 2 && value.optString("workId").toLongOrNull()?.let { it > 0 } == true &&
      value.optJSONObject("currentTrack")?.optLong("id", 0)?.let { it > 0 } == true
  }.getOrDefault(false)
}
