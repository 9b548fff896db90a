/*
 * Jumps to a bookmark by scrolling the pager, moving the model to its saved view, then closing the
 * list.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import ru.dorvolia.android.data.reading.pdf.PdfDocument

private suspend fun PagerState.scrollToBookmark(
    bookmark: PdfBookmark,
    document: PdfDocument,
    model: PdfReaderViewModel,
    bookmarksOpen: MutableState<Boolean>,
) {
    // Clamped: page 12 of a 10-page document scrolls to page 9.
    scrollToPage(bookmark.page.coerceIn(0 until document.pageCount))
    model.move(bookmark.page, bookmark.zoom, bookmark.x, bookmark.y)
    bookmarksOpen.value = false
}
