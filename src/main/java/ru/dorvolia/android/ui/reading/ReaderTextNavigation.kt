/*
 * Maps reader cursors to quote anchors and source offsets, and back again. readerTextProgress
 * turns a cursor into a fraction of the source length. readerCursorForProgress goes from a
 * fraction to an anchor and then to the first matching row.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderQuoteAnchor
import ru.dorvolia.android.data.reading.ReaderQuoteText

internal fun readerAnchor(rows: List<ReaderRow>, cursor: ReaderCursor): ReaderQuoteAnchor? {
    val row = rows.getOrNull(cursor.row) ?: return null
    val paragraph = row as? ReaderRow.Paragraph
    // Non-paragraph rows get paragraph index -1, which readerCursorForAnchor matches only to
    // Heading rows.
    return ReaderQuoteAnchor(row.document.chapter.id, paragraph?.index ?: -1, cursor.character)
}

internal fun readerCursorForAnchor(rows: List<ReaderRow>, anchor: ReaderQuoteAnchor): ReaderCursor? {
    val index = rows.indexOfFirst { row ->
        row.document.chapter.id == anchor.segmentId && when (row) {
            is ReaderRow.Heading -> anchor.paragraphIndex == -1
            is ReaderRow.Paragraph -> row.index == anchor.paragraphIndex &&
                ((anchor.characterOffset in row.start until row.end) || (anchor.characterOffset == row.end && row.end == row.value.text.length))
        }
    }
    return index.takeIf { it >= 0 }?.let { ReaderCursor(it, anchor.characterOffset) }
}

internal fun readerTextOffset(source: ReaderQuoteText?, rows: List<ReaderRow>, cursor: ReaderCursor): Int {
    if (source == null) return 0
    val anchor = readerAnchor(rows, cursor) ?: return 0
    val exactOffset = source.offset(anchor)
    if (exactOffset != null) return exactOffset
    // When the cursor has no exact offset, this takes the first later row that resolves, starting
    // from its paragraph start or 0. If none resolves, it falls back to the full source length.
    for (index in (cursor.row + 1) until rows.size) {
        val start = (rows[index] as? ReaderRow.Paragraph)?.start ?: 0
        val offset = readerAnchor(rows, ReaderCursor(index, start))?.let { source.offset(it) }
        if (offset != null) return offset
    }
    return source.sourceLength
}

internal fun readerTextProgress(source: ReaderQuoteText?, rows: List<ReaderRow>, cursor: ReaderCursor): Float {
    if (source == null || source.sourceLength == 0) return 0f
    return (readerTextOffset(source, rows, cursor).toFloat() / source.sourceLength).coerceIn(0f, 1f)
}

internal fun readerCursorForProgress(source: ReaderQuoteText?, rows: List<ReaderRow>, fraction: Float): ReaderCursor? {
    if (source == null || source.sourceLength == 0 || rows.isEmpty() || !fraction.isFinite()) return null
    val raw = (source.sourceLength.toDouble() * fraction.coerceIn(0f, 1f)).toInt()
    // A raw offset that lands on a low surrogate steps back one character, so the anchor never
    // splits a surrogate pair.
    val offset = if (raw < source.sourceLength && source.slice(raw, raw + 1).firstOrNull()?.isLowSurrogate() == true) raw - 1 else raw
    return readerCursorForAnchor(rows, source.anchor(offset))
}

fun readerRemainingTime(characters: Int, rate: Double?): String? {
    if (rate == null || !rate.isFinite() || rate <= 0 || characters <= 0) return null
    // Rate is in characters per second. For example, 5000 characters at rate 1 takes 83.3 minutes,
    // which rounds up to 84 and prints as 1 ч 24 мин.
    val totalMinutes = kotlin.math.ceil(characters / rate / 60).toInt().coerceAtLeast(1)
    return if (totalMinutes < 60) "До конца главы: ≈ $totalMinutes мин"
    else "До конца главы: ≈ ${totalMinutes / 60} ч ${totalMinutes % 60} мин"
}
