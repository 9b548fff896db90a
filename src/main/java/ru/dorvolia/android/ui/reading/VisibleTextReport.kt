/*
 * Sends the settled page's visible text with a one-based page number and the page count. Nothing
 * is sent while rebasing.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal fun reportVisibleText(
    pager: PagerState,
    rebasing: MutableState<Boolean>,
    pages: MutableState<List<ReaderPage>?>,
    onVisibleText: (ReaderVisibleText) -> Unit,
    rows: List<ReaderRow>,
) {
    if (rebasing.value) return
    // For example, settledPage 0 in a 12-page list gives pageNumber 1 and pageCount 12. A settled
    // page past the end sends nothing.
    pages.value?.getOrNull(pager.settledPage)?.let { page ->
        onVisibleText(
            readerVisibleText(rows, page.pieces.map { ReaderTextPiece(it.row, it.start, it.end) })
                .copy(pageNumber = pager.settledPage + 1, pageCount = pages.value?.size),
        )
    }
}
