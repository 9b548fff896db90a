/*
 * Turns stored playback and reading positions into maps for the work screen, and draws reading
 * progress on a button. Each progress flow is rebuilt whenever its owner or inputs change, loads
 * once at start, and emits an empty map on any failure other than cancellation. readingKey matches
 * a book's open targets to keys in the reading-progress map, and latestWorkReadingProgress uses it
 * to pick the most recently opened book. readingButtonProgress takes one progress value and draws
 * it as a bar.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onStart
import java.util.concurrent.CancellationException
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.BookReadingKey
import ru.dorvolia.android.data.reading.BookReadingProgress
import ru.dorvolia.android.data.reading.observeBookReadingProgress
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.openTargets
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun rememberWorkFileProgress(
    app: DorvoliaApplication,
    owner: String,
    tracks: List<PlaybackTrack>,
): Map<Long, FilePosition> = key(owner, tracks) {
    // The flow reloads every queue position for the tracks whenever either change stream emits
    // this owner. onStart makes the first load happen without waiting for a change.
    val updates by remember(owner, tracks) {
        merge(app.playbackStore.changes, app.playbackStore.remoteChanges)
            .filter { it == owner }
            .onStart { emit(owner) }
            .map { app.playbackStore.loadQueuePositions(owner, tracks) }
            .catch { failure ->
                if (failure is CancellationException) throw failure
                // Cancellation is rethrown so collection stops normally. After any other failure,
                // catch emits an empty map and the flow completes, so no later changes reach this
                // state.
                emit(emptyMap())
            }
    }.collectAsStateWithLifecycle(initialValue = emptyMap())
    updates
}

@Composable
fun rememberBookReadingProgress(
    app: DorvoliaApplication,
    owner: String,
    books: List<WorkBook>,
    additionalBookIds: List<Long> = emptyList(),
): Map<BookReadingKey, BookReadingProgress> {
    // Non-positive ids are dropped and duplicates removed. For example, fileIds [5, 0] plus
    // additional [5, 7] gives [5, 7].
    val bookIds = remember(books, additionalBookIds) {
        (books.map { it.fileId } + additionalBookIds).filter { it > 0 }.distinct()
    }
    return key(owner, bookIds) {
        val updates by remember(owner, bookIds) {
            observeBookReadingProgress(
                owner = owner,
                ids = bookIds,
                reader = app.readerStore,
                pdf = app.pdfPositions,
                history = app.historyStore,
            ).catch { failure ->
                if (failure is CancellationException) throw failure
                // Unlike the playback positions above, a failure here is also reported to the user
                // before progress is cleared.
                app.errors.report("Не удалось прочитать прогресс книг.")
                emit(emptyMap())
            }
        }.collectAsStateWithLifecycle(initialValue = emptyMap())
        updates
    }
}

/**
 * External targets have no key, so a lookup with their null key finds nothing and they never count
 * as having progress.
 */
fun BookOpenTarget.readingKey(): BookReadingKey? = when (this) {
    is BookOpenTarget.Reader -> BookReadingKey(bookId = bookId, format = "fb2")
    is BookOpenTarget.Pdf -> BookReadingKey(bookId = bookId, format = "pdf")
    is BookOpenTarget.External -> null
}

/**
 * A book with several open targets contributes one entry per target that has progress. The result
 * is the entry with the greatest openedAt, or null when no target has progress.
 */
fun latestWorkReadingProgress(
    books: List<WorkBook>,
    progress: Map<BookReadingKey, BookReadingProgress>,
): Pair<WorkBook, BookReadingProgress>? = books.flatMap { book ->
    book.openTargets().mapNotNull { (_, target) ->
        progress[target.readingKey()]?.let { book to it }
    }
}.maxByOrNull { (_, value) -> value.openedAt }

@Composable
fun Modifier.readingButtonProgress(progress: BookReadingProgress?): Modifier =
    if (progress == null) {
        this
    } else {
        // A missing, NaN or infinite fraction shows as 0, and other values are clamped, so 1.3
        // draws as a full bar.
        val value = progress.fraction?.takeIf(Float::isFinite)?.coerceIn(0f, 1f) ?: 0f
        val indicatorColor = DorvoliaColors.onGold.copy(alpha = 0.45f)
        // The lambda is remembered per value, so the semantics modifier does not get a new lambda
        // on every recomposition.
        val semanticsProperties: SemanticsPropertyReceiver.() -> Unit = remember(value) {
            {
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = value,
                    range = 0f..1f,
                )
            }
        }
        // Thin track along the bottom edge with the filled part on top of it
        val drawProgress: ContentDrawScope.() -> Unit = remember(indicatorColor, value) {
            {
                // The content is drawn first so the bar is painted over it.
                drawContent()
                val thickness = 3.dp.toPx()
                // copy replaces the alpha rather than scaling it, so the track is drawn at 0.10
                // alpha across the full width.
                drawRect(
                    color = indicatorColor.copy(alpha = 0.10f),
                    topLeft = Offset(0f, size.height - thickness),
                    size = Size(size.width, thickness),
                )
                // The fill width scales with the value. For example, a 200 px button at 0.25 gets
                // a 50 px fill.
                drawRect(
                    color = indicatorColor,
                    topLeft = Offset(0f, size.height - thickness),
                    size = Size(size.width * value, thickness),
                )
            }
        }
        semantics(mergeDescendants = false, properties = semanticsProperties)
            .drawWithContent(drawProgress)
    }
