/*
 * Stores a reading position within one chapter of a book, converts it to and from JSON, and maps
 * it back onto a loaded chapter. toJson writes each value under current and alternate keys.
 * fromJson returns null for unacceptable input and reads the alternate keys when the current ones
 * are absent. resolveReaderAnchor compares the stored paragraph fingerprint with the chapter's
 * paragraphs to find the position again when paragraph indices shift.
 */
@file:JvmName("ReaderProgressKt")

package ru.dorvolia.android.data.reading

import org.json.JSONObject
import java.security.MessageDigest
import java.time.Instant
import kotlin.math.abs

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
        // Counts finished chapters plus the current fraction: chapterIndex 2, fraction 0.5 and 10
        // chapters give 25. A zero total counts as 1, and the result is clamped to 0..100.
        val totalPercent = (((chapterIndex + chapterFraction) / totalChapters.coerceAtLeast(1)) * 100f).coerceIn(0f, 100f)
        // lastChapter, lastChapterIndex, totalPages, bookProgress and timestamp repeat values
        // under the keys that fromJson falls back on. bookProgress is truncated to an integer.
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
        /**
         * Returns null rather than throwing when bookId is missing or zero, or when segmentId is
         * blank or literally "null". It also returns null when segmentId, contentVersion or the
         * fingerprint exceeds 1024, 256 or 128 characters.
         */
        fun fromJson(json: JSONObject, allowPersonalBooks: Boolean = false): ReaderProgress? {
            val bookIdNumber = json.optLong("bookId")
            val bookId = when {
                bookIdNumber > 0 -> bookIdNumber
                // A negative id is accepted only when allowed, when both personal-book checks on
                // contentVersion pass, and when the id equals personalBookId of the version
                // without its "local-fb2:" prefix.
                allowPersonalBooks && bookIdNumber < 0 &&
                    personalBookVersion(json.optString("contentVersion")) &&
                    bookIdNumber == personalBookId(json.optString("contentVersion").removePrefix("local-fb2:")) -> bookIdNumber
                else -> return null
            }
            val segmentId = json.optString("segmentId").ifBlank { json.optString("lastChapter") }
            if (segmentId.isBlank() || segmentId == "null" || segmentId.length > 1024 ||
                json.optString("contentVersion").length > 256 || json.optString("paragraphFingerprint").length > 128) return null
            val chapterIndex = json.optInt("chapterIndex", json.optInt("lastChapterIndex", 0)).coerceAtLeast(0)
            val totalChapters = json.optInt("totalChapters", json.optInt("totalPages", 1)).coerceAtLeast(1)
            // Without intraBlockFraction, the fraction is derived from the overall percent: 25
            // percent, 10 chapters and index 2 give 0.25*10-2 = 0.5.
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

/**
 * Reads timestamp when updatedAt is absent or JSON null. A number is used as is, and a string is
 * read as a long or an ISO-8601 instant. Anything unparsable becomes 0, and negative values are
 * raised to 0.
 */
internal fun JSONObject.readerTimestamp(): Long = when (val value = opt(if (isNull("updatedAt")) "timestamp" else "updatedAt")) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: try { Instant.parse(value).toEpochMilli() } catch (e: Exception) { 0L }
    else -> 0L
}.coerceAtLeast(0L)
/**
 * Trims the text and collapses whitespace, so reflowed text hashes the same. It then keeps the
 * first 8 SHA-256 bytes as 16 hex characters.
 */
fun readerFingerprint(text: String): String {
    val normalized = text.trim().replace(Regex("\\s+"), " ")
    return MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
}

/** Порядок сопоставления: индекс абзаца при той же версии, отпечаток на сохранённом индексе, ближайший абзац с тем же отпечатком, затем доля главы. */
fun resolveReaderAnchor(document: ReaderDocument, saved: ReaderProgress?): ReaderAnchor? {
    // A match on either the segment id or the chapter index accepts the saved position.
    if (saved == null || saved.bookId != document.bookId ||
        (saved.segmentId != document.chapter.id && saved.chapterIndex != document.chapter.index)) return null
    val paragraphs = document.chapter.paragraphs
    if (paragraphs.isEmpty()) return null
    val savedParagraph = saved.paragraphIndex
    // Without a fingerprint, the index is trusted only for the same content version, and reading
    // restarts at the paragraph start.
    if (saved.paragraphFingerprint.isBlank() && saved.contentVersion == document.version &&
        savedParagraph in paragraphs.indices) {
        return ReaderAnchor(savedParagraph, 0f, paragraphs[savedParagraph].fingerprint)
    }
    if (savedParagraph in paragraphs.indices && saved.paragraphFingerprint == paragraphs[savedParagraph].fingerprint) {
        return ReaderAnchor(savedParagraph, saved.paragraphFraction, saved.paragraphFingerprint,
            saved.characterOffset.coerceIn(-1, paragraphs[savedParagraph].text.length))
    }
    if (saved.paragraphFingerprint.isNotBlank()) {
        // When two matches are equally distant, the lower index wins, because minByOrNull keeps
        // the first minimum.
        val occurrence = paragraphs.indices
            .filter { paragraphs[it].fingerprint == saved.paragraphFingerprint }
            .minByOrNull { abs(it - savedParagraph) }
        if (occurrence != null) return ReaderAnchor(occurrence, saved.paragraphFraction, saved.paragraphFingerprint,
            saved.characterOffset.coerceIn(-1, paragraphs[occurrence].text.length))
    }
    // Maps the chapter fraction to a paragraph: 0.5 of 10 paragraphs gives 5, and 1.0 gives 10,
    // which is clamped to 9.
    val fallbackIndex = (saved.chapterFraction * paragraphs.size).toInt().coerceIn(0, paragraphs.lastIndex)
    return ReaderAnchor(fallbackIndex, 0f, paragraphs[fallbackIndex].fingerprint)
}
/**
 * NaN and infinities become 0, and other values are clamped into 0..1.
 */
internal fun finiteFraction(value: Double): Float =
    if (value.isFinite()) value.toFloat().coerceIn(0f, 1f) else 0f
