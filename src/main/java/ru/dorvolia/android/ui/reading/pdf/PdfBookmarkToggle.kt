package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.runtime.State
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication

/**
 * Each call forwards the State holder itself, not a snapshot of its value.
 */
private fun pdfBookmarkToggle(
    bookmarkScope: CoroutineScope,
    app: DorvoliaApplication,
    bookId: Long,
    state: State<PdfReaderState>,
): () -> Unit = {
    toggleBookmark(bookmarkScope, app, bookId, state)
}

/**
 * Toggles the bookmark on the current page. Cancellation is rethrown so the scope can still
 * cancel; any other failure is only reported. The title is capped at 2048 characters. A cover is
 * ensured only when the toggle left a bookmark on this page, and it is skipped if the document is
 * gone by then.
 */
internal fun toggleBookmark(
    bookmarkScope: CoroutineScope,
    app: DorvoliaApplication,
    bookId: Long,
    state: State<PdfReaderState>,
) {
    bookmarkScope.launch {
        val reader = state.value
        try {
            app.pdfPositions.toggleBookmark(bookId, reader.position, reader.title.take(2048), reader.workId, reader.coverUrl ?: app.mediaArtwork.images.value[reader.workId])
            if (app.pdfPositions.bookmark(bookId, reader.position.page) != null) app.pdfPositions.ensureCover(bookId, state.value.document ?: return@launch)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            app.errors.report("Не удалось сохранить закладку PDF.")
        }
    }
}
