@file:JvmName("ReaderProgressKt")

package ru.dorvolia.android.data.reading

import java.security.MessageDigest
import java.time.Instant
import kotlin.math.abs
import org.json.JSONObject

/**
 * A missing or null updatedAt falls back to timestamp. Digit strings are taken as millis, other
 * strings as ISO-8601 instants, unparseable values as 0, and negatives become 0.
 */
internal fun JSONObject.readerTimestamp(): Long = when (val value = opt(if (isNull("updatedAt")) "timestamp" else "updatedAt")) {
    is Number -> value.toLong()
    is String -> value.toLongOrNull() ?: try { Instant.parse(value).toEpochMilli() } catch (e: Exception) { 0L }
    else -> 0L
}.coerceAtLeast(0L)
fun readerFingerprint(text: String): String {
    // Whitespace is collapsed so reflowed text keeps the same fingerprint.
    val normalized = text.trim().replace(Regex("\\s+"), " ")
    // The first 8 digest bytes give 16 hex characters.
    return MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray()).take(8).joinToString("") { "%02x".format(it) }
}

/** Порядок сопоставления: индекс абзаца при той же версии, отпечаток на сохранённом индексе, ближайший абзац с тем же отпечатком, затем доля главы. */
fun resolveReaderAnchor(document: ReaderDocument, saved: ReaderProgress?): ReaderAnchor? {
    // A chapter matches by id or by index, so either one alone is enough.
    if (saved == null || saved.bookId != document.bookId ||
        (saved.segmentId != document.chapter.id && saved.chapterIndex != document.chapter.index)) return null
    val paragraphs = document.chapter.paragraphs
    if (paragraphs.isEmpty()) return null
    val savedParagraph = saved.paragraphIndex
    if (saved.paragraphFingerprint.isBlank() && saved.contentVersion == document.version &&
        savedParagraph in paragraphs.indices) {
        return ReaderAnchor(savedParagraph, 0f, paragraphs[savedParagraph].fingerprint)
    }
    // The character offset is clamped to the paragraph length, and -1 is kept.
    if (savedParagraph in paragraphs.indices && saved.paragraphFingerprint == paragraphs[savedParagraph].fingerprint) {
        return ReaderAnchor(savedParagraph, saved.paragraphFraction, saved.paragraphFingerprint,
            saved.characterOffset.coerceIn(-1, paragraphs[savedParagraph].text.length))
    }
    if (saved.paragraphFingerprint.isNotBlank()) {
        val occurrence = paragraphs.indices
            .filter { paragraphs[it].fingerprint == saved.paragraphFingerprint }
            .minByOrNull { abs(it - savedParagraph) }
        if (occurrence != null) return ReaderAnchor(occurrence, saved.paragraphFraction, saved.paragraphFingerprint,
            saved.characterOffset.coerceIn(-1, paragraphs[occurrence].text.length))
    }
    // A fraction of 1.0 gives paragraphs.size, which is clamped to the last paragraph.
    val fallbackIndex = (saved.chapterFraction * paragraphs.size).toInt().coerceIn(0, paragraphs.lastIndex)
    return ReaderAnchor(fallbackIndex, 0f, paragraphs[fallbackIndex].fingerprint)
}
/**
 * NaN and infinities become 0.
 */
internal fun finiteFraction(value: Double): Float =
    if (value.isFinite()) value.toFloat().coerceIn(0f, 1f) else 0f
