package ru.dorvolia.android.data.reading

import org.json.JSONObject

data class ReaderProgress(
    val bookId: Long,
    val contentVersion: String,
    val segmentId: String,
    val chapterIndex: Int,
    val totalChapters: Int,
    val chapterFraction: Float,
    val paragraphIndex: Int,
    val paragraphFraction: Float,
    val paragraphFingerprint: String,
    val updatedAt: Long,
    val characterOffset: Int = -1
) {
    fun toJson(): JSONObject {
        // Divisor floored at 1 so zero chapters cannot divide by zero. Example: chapter 2 at 0.5
        // of 5 chapters gives 2.5 / 5 * 100 = 50.
        val totalPercent = (((chapterIndex + chapterFraction) / totalChapters.coerceAtLeast(1)) * 100f).coerceIn(0f, 100f)
        // Values are written under both current and older keys (blockId, lastChapter, totalPages,
        // bookProgress, timestamp) so fromJson can read either form.
        return JSONObject()
            .put("bookId", bookId)
            .put("contentVersion", contentVersion)
            .put("segmentId", segmentId)
            .put("blockId", segmentId)
            .put("intraBlockFraction", chapterFraction)
            .put("chapterIndex", chapterIndex)
            .put("totalChapters", totalChapters)
            .put("totalProgress", totalPercent)
            .put("updatedAt", updatedAt)
            .put("lastChapter", segmentId)
            .put("lastChapterIndex", chapterIndex)
            .put("totalPages", totalChapters)
            .put("bookProgress", totalPercent.toInt())
            .put("timestamp", updatedAt)
            .put("paragraphIndex", paragraphIndex)
            .put("paragraphFraction", paragraphFraction)
            .put("paragraphFingerprint", paragraphFingerprint)
            .put("characterOffset", characterOffset)
    }

    companion object {
        fun fromJson(json: JSONObject, allowPersonalBooks: Boolean = false): ReaderProgress? {
            // optLong yields 0 when the key is missing or not a number, and 0 is rejected below.
            val bookIdNumber = json.optLong("bookId")
            val bookId = when {
                bookIdNumber > 0 -> bookIdNumber
                // Negative ids are accepted only when allowed, and only if they equal the id
                // derived from contentVersion without the "local-fb2:" prefix.
                allowPersonalBooks && bookIdNumber < 0 &&
                    json.optString("contentVersion").personalBookVersion() &&
                    bookIdNumber == json.optString("contentVersion").removePrefix("local-fb2:").personalBookId() -> bookIdNumber
                else -> return null
            }
            val segmentId = json.optString("segmentId").ifBlank { json.optString("lastChapter") }
            // A JSON null reads back through optString as the text "null", so that value is
            // rejected. The length caps reject oversized input.
            if (segmentId.isBlank() || segmentId == "null" || segmentId.length > 1024 ||
                json.optString("contentVersion").length > 256 || json.optString("paragraphFingerprint").length > 128) return null
            val chapterIndex = json.optInt("chapterIndex", json.optInt("lastChapterIndex", 0)).coerceAtLeast(0)
            val totalChapters = json.optInt("totalChapters", json.optInt("totalPages", 1)).coerceAtLeast(1)
            // Without intraBlockFraction, the fraction is derived from the overall percent.
            // Example: 50% of 5 chapters at chapter 2 gives 2.5 - 2 = 0.5.
            val chapterFraction = finiteFraction(json.optDouble("intraBlockFraction", json.optDouble(
                "totalProgress",
                json.optDouble("bookProgress", 0.0)
            ) / 100.0 * totalChapters - chapterIndex))
            return ReaderProgress(
                bookId = bookId,
                contentVersion = json.optString("contentVersion", "legacy"),
                segmentId = segmentId,
                chapterIndex = chapterIndex,
                totalChapters = totalChapters,
                chapterFraction = chapterFraction,
                paragraphIndex = json.optInt("paragraphIndex", -1),
                paragraphFraction = finiteFraction(json.optDouble("paragraphFraction", 0.0)),
                paragraphFingerprint = json.optString("paragraphFingerprint"),
                updatedAt = json.readerTimestamp(),
                characterOffset = json.optInt("characterOffset", -1)
            )
        }
    }
}
