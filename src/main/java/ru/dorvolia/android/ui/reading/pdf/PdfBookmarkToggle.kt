package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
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
