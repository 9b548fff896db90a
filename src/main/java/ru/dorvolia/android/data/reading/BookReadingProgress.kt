/*
 * Turns three stores into a live map of reading progress per book and format.
 * observeBookReadingProgress reloads FB2 reader progress, PDF positions and book history whenever
 * the matching store signals a change. Each source is seeded on subscription, so combine emits
 * without waiting for a change. combineBookReadingProgress merges the three lists into one map.
 */
package ru.dorvolia.android.data.reading

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onSubscription
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.history.HistoryStore
import ru.dorvolia.android.data.reading.pdf.PdfPositionStore
import ru.dorvolia.android.data.reading.pdf.PdfRecord

/**
 * percent truncates, so a fraction of 0.456 gives 45.
 */
data class BookReadingProgress(val fraction:Float,val openedAt:Long){val percent get() = (fraction.coerceIn(0f,1f)*100).toInt()}

fun observeBookReadingProgress(
    owner: String,
    ids: List<Long>,
    reader: ReaderStore,
    pdf: PdfPositionStore,
    history: HistoryStore,
): Flow<Map<BookReadingKey, BookReadingProgress>> {
    // With no ids, a single empty map is emitted and no store is observed.
    if (ids.isEmpty()) return flowOf(emptyMap())
    val idSet = ids.toSet()
    // Reader and history signals are filtered to this owner, but every PDF change triggers a
    // reload. conflate collapses bursts into one reload of the latest state.
    return combine(
        merge(
            reader.changes.onSubscription { emit(owner) },
            reader.remoteChanges,
        )
            .filter { it == owner }
            .conflate()
            .map { reader.bookProgress(owner, ids) },
        pdf.changes
            .onSubscription { emit(Unit) }
            .conflate()
            .map { pdf.snapshot(ids) },
        history.changes
            .onSubscription { emit(owner) }
            .filter { it == owner }
            .conflate()
            .map {
                // History ids are strings; non-numeric ids and ids outside the requested set are
                // dropped.
                history.list(owner).filter { entry ->
                    entry.kind == HistoryKind.BOOK &&
                        entry.id.toLongOrNull()?.let { it in idSet } == true
                }
            },
        ::combineBookReadingProgress,
    )
}

/**
 * Entries are applied in order: FB2 progress, then history timestamps on the same fb2 keys, then
 * PDF progress under separate "pdf" keys.
 */
fun combineBookReadingProgress(
    books: List<ReaderProgress>,
    pdfs: List<PdfRecord>,
    history: List<HistoryEntry>,
): Map<BookReadingKey, BookReadingProgress> = buildMap {
    // For example, chapter 2 at half way through 5 chapters gives (2 + 0.5) / 5 = 0.5. A
    // totalChapters of 0 is treated as 1.
    books.forEach { progress ->
        // Non-finite ratios fall back to zero progress
        val fraction = ((progress.chapterIndex + progress.chapterFraction) /
            progress.totalChapters.coerceAtLeast(1))
            .takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: 0f
        this[BookReadingKey(progress.bookId, "fb2")] =
            BookReadingProgress(fraction, progress.updatedAt)
    }
    // A history entry always replaces openedAt with visitedAt, even when that is older, and keeps
    // any existing fraction. A book seen only in history gets zero progress.
    history.filter { it.kind == HistoryKind.BOOK }.forEach { entry ->
        val id = entry.id.toLongOrNull()?.takeIf { it > 0 } ?: return@forEach
        val key = BookReadingKey(id, "fb2")
        this[key] = BookReadingProgress(
            this[key]?.fraction ?: 0f,
            entry.visitedAt,
        )
    }
    // Pages are zero-based, so page 4 of 10 gives 0.5 and the last page gives 1. Records with no
    // pages are skipped.
    pdfs.filter { it.totalPages > 0 }.forEach { pdf ->
        this[BookReadingKey(pdf.bookId, "pdf")] = BookReadingProgress(
            ((pdf.position.page.coerceAtLeast(0) + 1.0) / pdf.totalPages)
                .toFloat()
                .coerceIn(0f, 1f),
            pdf.position.savedAt,
        )
    }
}
