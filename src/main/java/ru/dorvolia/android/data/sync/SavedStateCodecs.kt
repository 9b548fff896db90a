/*
 * Turns history entries, Bible bookmarks and PDF bookmarks into JSON objects and reads them back.
 * Each savedJson writer pairs with a reader that uses the same field names. The readers throw on
 * missing or malformed required fields. The history and PDF readers also check bounds with
 * require, so every bad payload ends in an exception.
 */
package ru.dorvolia.android.data.sync

import org.json.JSONObject
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.history.historyId
import ru.dorvolia.android.data.history.isHistoryContent
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import ru.dorvolia.android.data.reading.readerPublicCover

/**
 * Image and link URLs go through readerPublicCover before they are stored, and the id comes from
 * historyId.
 */
internal fun savedJson(entry: HistoryEntry): JSONObject = with(entry) { JSONObject().put("kind", kind.name).put("id", historyId)
    .put("title", title).put("subtitle", subtitle).put("imageUrl", readerPublicCover(imageUrl))
    .put("workId", workId).put("fileId", fileId).put("url", readerPublicCover(url)).put("visitedAt", visitedAt) }

internal fun historyFromSaved(json: JSONObject): HistoryEntry {
    // workId and fileId read as 0 when absent and become null unless positive. kind must match a
    // HistoryKind name exactly, or valueOf throws.
    val saved = HistoryEntry(HistoryKind.valueOf(json.getString("kind")), json.getString("id"), json.getString("title"),
        json.text("subtitle"), json.text("imageUrl"), json.optLong("workId").takeIf { it > 0 },
        json.optLong("fileId").takeIf { it > 0 }, json.text("url"), json.getLong("visitedAt"))
    // Throws IllegalArgumentException for entries that fail isHistoryContent, for titles over 500
    // characters and for ids over 2048 characters.
    require(saved.isHistoryContent() && saved.title.length <= 500 && saved.id.length <= 2048)
    return saved
}

internal fun savedJson(bookmark: BibleBookmark): JSONObject = with(bookmark) { JSONObject().put("id", id).put("title", title)
    .put("path", path).put("text", text).put("note", note).put("createdAt", createdAt)
    .put("updatedAt", updatedAt).put("colorKey", colorKey) }

/**
 * The owner is not stored in the JSON and comes from the caller. Every field is required, so a
 * missing one makes getString or getLong throw.
 */
internal fun bibleBookmarkFromSaved(owner: String, json: JSONObject): BibleBookmark = BibleBookmark(owner,
    json.getString("id"), json.getString("title"), json.getString("path"), json.getString("text"),
    json.getString("note"), json.getLong("updatedAt"), json.getLong("createdAt"), json.getString("colorKey"))

internal fun PdfBookmark.savedJson(): JSONObject = JSONObject().put("bookId", bookId).put("page", page)
    .put("zoom", zoom).put("x", x).put("y", y).put("createdAt", createdAt).put("note", note)
    .put("bookTitle", bookTitle).put("workId", workId).put("coverUrl", coverUrl)
    .put("modifiedAt", modifiedAt)

/**
 * coverUrl is the only optional field: a blank value or the text "null" becomes null.
 */
internal fun pdfBookmarkFromSaved(json: JSONObject): PdfBookmark {
    val saved = PdfBookmark(json.getLong("bookId"), json.getInt("page"), json.getDouble("zoom").toFloat(),
        json.getDouble("x").toFloat(), json.getDouble("y").toFloat(), json.getLong("createdAt"),
        json.getString("note"), json.getString("bookTitle"), json.getLong("workId"),
        json.text("coverUrl"), json.getLong("modifiedAt"))
    // A zero bookId or a negative page is rejected. Zoom must lie between 1 and 6, and the offsets
    // must be finite.
    require(saved.bookId != 0L && saved.page >= 0 && saved.note.length <= 8_192 &&
        saved.bookTitle.length <= 2_048 && saved.zoom in 1f..6f && saved.zoom.isFinite() &&
        saved.x.isFinite() && saved.y.isFinite())
    return saved
}

// Blank values and the literal "null" count as missing.
private fun JSONObject.text(key: String): String? = optString(key).takeIf { it.isNotBlank() && it != "null" }
