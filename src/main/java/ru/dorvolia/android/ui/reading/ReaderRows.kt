/*
 * These functions build the flat row list the reader scrolls through and convert between a row
 * position and a saved ReaderProgress. wholeBookRows splits very long text paragraphs into slices.
 * restoreBookCursor tries three things in order: a saved heading offset, then a fingerprint search
 * when the content version changed, then anchor resolution through resolveReaderAnchor.
 * paragraphCursor maps a paragraph and a character offset onto the slice row that contains it.
 * captureReaderProgress goes the other way and records the paragraph, its fraction, its
 * fingerprint and the character offset. Restored row indices point into the rows list passed in.
 */
package ru.dorvolia.android.ui.reading

import kotlin.math.abs
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderDocument
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.data.reading.readerFingerprint
import ru.dorvolia.android.data.reading.resolveReaderAnchor

/**
 * Each chapter gives one heading followed by all its paragraphs as unsliced rows, so start is 0
 * and end is the full text length.
 */
internal fun readerRows(chapters: List<ReaderDocument>): List<ReaderRow> = buildList {
    chapters.forEach { document ->
        add(ReaderRow.Heading(document))
        document.chapter.paragraphs.forEachIndexed { index, paragraph ->
            add(ReaderRow.Paragraph(document, index, paragraph))
        }
    }
}

internal fun wholeBookRows(book: ReaderBook): List<ReaderRow> {
    val documents = book.documents()
    return readerRows(documents).flatMap { row ->
        val paragraph = row as? ReaderRow.Paragraph ?: return@flatMap listOf(row)
        // Image paragraphs and text of at most 8,000 characters stay as a single row.
        if (paragraph.value.imagePath != null || paragraph.value.text.length <= 8_000) {
            return@flatMap listOf(row)
        }
        // Example: 20,000 characters with no spaces become the slices [0,8000), [8000,16000) and
        // [16000,20000).
        buildList {
            var start = 0
            val text = paragraph.value.text
            while (start < text.length) {
                var end = (start + 8_000).coerceAtMost(text.length)
                // Stepping back one character keeps a surrogate pair from being split across two
                // slices.
                if (end < text.length && text[end - 1].isHighSurrogate()) end -= 1
                if (end < text.length) {
                    val boundary = text.lastIndexOf(' ', end - 1)
                    // The slice breaks just after the last space, but only if that space lies more
                    // than 4,000 characters past start. Example: start 0 with the last space at
                    // 6,500 gives end 6,501.
                    if (boundary > start + 4_000) end = boundary + 1
                }
                // Every slice keeps the paragraph's index and its full value, so only start and
                // end differ between them.
                add(paragraph.copy(start = start, end = end))
                start = end
            }
        }
    }
}

internal fun restoreBookCursor(
    book: ReaderBook,
    rows: List<ReaderRow>,
    saved: ReaderProgress?,
): ReaderCursor {
    // Progress that is missing, or that belongs to another book, opens at the first row.
    if (saved == null || saved.bookId != book.bookId) return ReaderCursor(0)
    // A paragraph index of -1 marks a heading position, as written by captureReaderProgress. If
    // that chapter's heading is not among the rows, the normal search runs instead.
    if (saved.paragraphIndex == -1 && saved.characterOffset >= 0) {
        val headingIndex = rows.indexOfFirst { row ->
            row is ReaderRow.Heading && row.document.chapter.id == saved.segmentId
        }
        if (headingIndex >= 0) {
            val headingRow = rows[headingIndex] as ReaderRow.Heading
            return ReaderCursor(
                row = headingIndex,
                character = saved.characterOffset.coerceAtMost(headingRow.document.chapter.title.length),
            )
        }
    }
    if (saved.contentVersion != book.version && saved.paragraphFingerprint.isNotBlank()) {
        // Content version differs: locate the paragraph by its fingerprint, preferring the nearest match.
        val fingerprints = mutableMapOf<Pair<String, Int>, String?>()
        val target = rows.withIndex().asSequence()
            .filter { it.value is ReaderRow.Paragraph }
            .mapNotNull { indexed ->
                val row = indexed.value as ReaderRow.Paragraph
                val key = row.document.chapter.id to row.index
                val fingerprint = fingerprints.getOrPut(key) { row.value.fingerprint }
                indexed.takeIf { fingerprint == saved.paragraphFingerprint }
            }
            .minByOrNull { indexed ->
                val row = indexed.value as ReaderRow.Paragraph
                // Chapter distance outweighs paragraph distance. Example: saved chapter 3,
                // paragraph 40. Chapter 2, paragraph 5 scores 100,035, while chapter 3, paragraph
                // 0 scores 40 and wins. Slices of one paragraph tie, and the first of them is
                // kept.
                abs(row.document.chapter.index - saved.chapterIndex) * 100_000L +
                    abs(row.index - saved.paragraphIndex)
            }
        if (target != null) {
            val row = target.value as ReaderRow.Paragraph
            val text = row.value.text
            // A negative saved offset means none was recorded, so the paragraph fraction is used
            // instead. Example: 1,000 characters at 0.25 gives 250.
            val intraOffset = saved.characterOffset.takeIf { it >= 0 }
                ?: (text.length * saved.paragraphFraction).toInt()
            val localOffset = intraOffset.coerceIn(0, text.length)
            return paragraphCursor(
                rows = rows,
                chapterId = row.document.chapter.id,
                paragraph = row.index,
                character = localOffset,
            )
        }
    }
    // The chapter is found by segment id, or else by the saved chapter index clamped to range.
    // With no documents at all, the cursor goes to row 0.
    val documents = book.documents()
    val document = documents.firstOrNull { it.chapter.id == saved.segmentId }
        ?: documents.getOrNull(saved.chapterIndex.coerceIn(0, documents.lastIndex.coerceAtLeast(0)))
        ?: return ReaderCursor(0)
    // The copy matches the progress to the chosen document, so the anchor resolves against that
    // chapter.
    val savedParagraph = resolveReaderAnchor(
        document,
        saved.copy(segmentId = document.chapter.id, chapterIndex = document.chapter.index),
    )
    // A null anchor selects the chapter heading. If no row matches, the result falls back to row
    // 0.
    val index = rows.indexOfFirst { row ->
        row.document.chapter.id == document.chapter.id && when (savedParagraph) {
            null -> row is ReaderRow.Heading
            else -> row is ReaderRow.Paragraph && row.index == savedParagraph.paragraphIndex
        }
    }.coerceAtLeast(0)
    // The first matching slice holds the whole paragraph as its value, so this is the full text
    // length.
    val textLength = (rows.getOrNull(index) as? ReaderRow.Paragraph)
        ?.value
        ?.text
        ?.length
        ?: 0
    val localOffset = when {
        savedParagraph == null ->
            (textLength * (savedParagraph?.fraction ?: 0f)).toInt()
        else ->
            savedParagraph.characterOffset.takeIf { it >= 0 }
                ?: (textLength * savedParagraph.fraction).toInt()
    }
    return if (savedParagraph == null) {
        ReaderCursor(index)
    } else {
        paragraphCursor(
            rows = rows,
            chapterId = document.chapter.id,
            paragraph = savedParagraph.paragraphIndex,
            character = localOffset.coerceIn(0, textLength),
        )
    }
}

/**
 * Finds the slice whose [start, end) contains the character. An offset equal to the text length
 * falls to the last slice, and no match gives row 0. The character stays relative to the whole
 * paragraph.
 */
private fun paragraphCursor(
    rows: List<ReaderRow>,
    chapterId: String,
    paragraph: Int,
    character: Int,
): ReaderCursor {
    val candidates = rows.withIndex().filter { (_, row) ->
        row is ReaderRow.Paragraph &&
            row.document.chapter.id == chapterId &&
            row.index == paragraph
    }
    val selected = candidates.firstOrNull { (_, row) ->
        row is ReaderRow.Paragraph &&
            character >= row.start &&
            character < row.end
    } ?: candidates.lastOrNull()
    return ReaderCursor(selected?.index ?: 0, character)
}

internal fun captureReaderProgress(
    row: ReaderRow,
    offsetPx: Int,
    rowHeightPx: Int,
    updatedAt: Long,
    characterOffset: Int = -1,
): ReaderProgress {
    val document = row.document
    val total = document.chapter.paragraphs.size.coerceAtLeast(1)
    // This is the pixel share of the row that has scrolled past. Example: 300 of 1,200 px gives
    // 0.25.
    val fraction = (offsetPx.toFloat() / rowHeightPx.coerceAtLeast(1)).coerceIn(0f, 1f)
    val paragraphIndex = when (row) {
        is ReaderRow.Heading -> -1
        is ReaderRow.Paragraph -> row.index
    }
    // This holds the heading title or the paragraph's full text, and serves as the length basis
    // for offsets.
    val paragraphTitle = if (row is ReaderRow.Heading) {
        document.chapter.title
    } else {
        document.chapter.paragraphs.getOrNull(paragraphIndex)?.text.orEmpty()
    }
    // Slice mapping example: for slice [8000,16000) of a 20,000-character text at pixel fraction
    // 0.5, the result is (8000 + 4000) / 20000 = 0.6.
    val paragraphFraction = if (row is ReaderRow.Heading) {
        0f
    } else if (characterOffset >= 0 && paragraphTitle.isNotEmpty()) {
        (characterOffset.toFloat() / paragraphTitle.length).coerceIn(0f, 1f)
    } else if (row is ReaderRow.Paragraph && paragraphTitle.isNotEmpty() &&
        row.end in (row.start + 1)..paragraphTitle.length
    ) {
        ((row.start + fraction * (row.end - row.start)) / paragraphTitle.length).coerceIn(0f, 1f)
    } else {
        fraction
    }
    // Example: paragraph 3 of 10 at fraction 0.6 gives a chapter fraction of 0.36. Headings
    // compute -1 / total, which clamps to 0. Headings store a blank fingerprint, which restore's
    // isNotBlank check skips. Headings clamp an offset of -1 to 0, while paragraphs keep -1 as "no
    // offset".
    return ReaderProgress(
        bookId = document.bookId,
        contentVersion = document.version,
        segmentId = document.chapter.id,
        chapterIndex = document.chapter.index,
        totalChapters = document.totalChapters,
        chapterFraction = ((paragraphIndex + paragraphFraction) / total).coerceIn(0f, 1f),
        paragraphIndex = paragraphIndex,
        paragraphFraction = paragraphFraction,
        paragraphFingerprint = when (row) {
            is ReaderRow.Heading -> ""
            else -> document.chapter.paragraphs.getOrNull(paragraphIndex)?.fingerprint
                ?: readerFingerprint(paragraphTitle)
        },
        updatedAt = updatedAt,
        characterOffset = when (row) {
            is ReaderRow.Heading -> characterOffset.coerceIn(0, paragraphTitle.length)
            is ReaderRow.Paragraph -> characterOffset.coerceIn(-1, paragraphTitle.length)
        },
    )
}
