package ru.dorvolia.android.data.sync

import org.json.JSONObject
import ru.dorvolia.android.data.library.libraryTimestamp

const val ratingsKey = "dorvolia_work_ratings"

val accountScalarKeys = setOf("dorvolia_player_audio", "dorvolia_player_video", "dorvolia_player_last_kind", "dorvolia_player_speed", "dorvolia_player_volume")

/**
 * Each section is parsed in its own try, so a malformed one does not discard the others.
 */
fun decodeAccountState(data: JSONObject, meta: JSONObject?): List<AccountValue> {
  val values = mutableListOf<AccountValue>()
  accountScalarKeys.forEach { key ->
    val body = data.optString(key)
    val updatedAt = libraryTimestamp(meta?.opt(key))
    // Scalars without a positive timestamp in meta are ignored.
    if (updatedAt > 0 && validAccountValue(key, body)) values += AccountValue(key, "", body, updatedAt)
  }
  try {
    val stored = JSONObject(data.optString(ratingsKey, "{}"))
    stored.keys().forEach { id ->
      val value = stored.optJSONObject(id) ?: return@forEach
      val updatedAt = libraryTimestamp(value.opt("updatedAt"))
      val workId = id.toLongOrNull()
      // Rating ids must be positive numbers, and a rating's JSON is capped at 2048 characters.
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
      // deleted must be a real boolean. A live entry must also carry a value object.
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
      // "guest" is used here only to validate the body. The row's timestamp comes from the
      // record's savedAt.
      val record = pdfRecord(key, value.toString(), "guest") ?: return@forEach
      values += AccountValue("dorvolia_pdf_progress", key, value.toString(), record.position.savedAt)
    }
  } catch (e: Exception) {
  }
  return values
}

/**
 * Only accepts the scalar keys. Ratings, saved items and PDF progress return false here.
 */
internal fun validAccountValue(key: String, body: String): Boolean {
  // Measured in encoded bytes, not characters, against a 16 KiB cap.
  val bodySize = body.toByteArray().size
  if (bodySize > 16 * 1024) return false
  // For example "1.25" passes, while "2.5" and "NaN" fail.
  if (key == "dorvolia_player_speed") return body.toFloatOrNull()?.let { it.isFinite() && it in 0.5f..2f } == true
  if (key == "dorvolia_player_last_kind") return body in setOf("audio", "video")
  if (key == "dorvolia_player_volume") return body.toFloatOrNull()?.let { it.isFinite() && it in 0f..1f } == true
  if (key != "dorvolia_player_audio" && key != "dorvolia_player_video") return false
  return runCatching {
    val value = JSONObject(body)
    // Requires the same shape recordQueue writes: v 2, a positive workId and a positive
    // currentTrack id.
    value.optInt("v") == 2 && value.optString("workId").toLongOrNull()?.let { it > 0 } == true &&
      value.optJSONObject("currentTrack")?.optLong("id", 0)?.let { it > 0 } == true
  }.getOrDefault(false)
}
