/*
 * Turns the pager one page in the direction given by the tap zone, which is recomputed from the
 * stored point and the input size. NEXT goes forward and any other zone goes back.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.data.reading.ReaderTapAction
import ru.dorvolia.android.data.reading.readerTapAction

internal class ReaderTapTurn(
    private val preferences: ReaderPreferences,
    private val point: Offset,
    private val pointerInput: PointerInputScope,
    private val pager: PagerState,
    private val pages: MutableState<List<ReaderPage>?>,
    private val onCursor: (ReaderCursor) -> Unit,
) {
    suspend fun run() {
        val zone = readerTapAction(
            preferences.turning,
            point.x / pointerInput.size.width.coerceAtLeast(1),
            point.y / pointerInput.size.height.coerceAtLeast(1),
        )
        moveToNeighbor(if (zone == ReaderTapAction.NEXT) 1 else -1)
    }

    /** С анимацией только листает; без анимации ещё и сообщает курсор новой страницы. */
    private suspend fun moveToNeighbor(delta: Int) {
        // Clamping keeps the target in range: a back tap on page 0 stays on 0, and a forward tap
        // on the last page stays there.
        val target = (pager.currentPage + delta).coerceIn(0, pager.pageCount - 1)
        if (preferences.turning.animated) {
            pager.animateScrollToPage(target)
        } else {
            pager.scrollToPage(target)
            val snapshot = pages.value ?: return
            // Reads the page after the jump. If the list is shorter than the pager, getOrNull
            // yields null and no cursor is reported.
            snapshot.getOrNull(pager.currentPage)?.let { page ->
                onCursor(page.cursor)
            }
        }
    }
}
