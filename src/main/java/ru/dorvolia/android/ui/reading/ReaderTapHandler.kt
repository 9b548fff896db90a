/*
 * Maps each detected tap to a zone, using its position as a fraction of the element size and the
 * turning preference. The menu zone calls onTap at once. Every other zone starts a ReaderTapTurn
 * in the given scope, which works out the zone again and turns the page.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.data.reading.ReaderTapAction
import ru.dorvolia.android.data.reading.readerTapAction

/** Касание зоны меню показывает панель, остальные зоны листают страницу. */
private class ReaderTapHandler(
    private val preferences: ReaderPreferences,
    private val onTap: () -> Unit,
    private val scope: CoroutineScope,
    private val pager: PagerState,
    private val pages: MutableState<List<ReaderPage>?>,
    private val onCursor: (ReaderCursor) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val pointerInput = this
        // coerceAtLeast(1) keeps a zero-sized element from dividing by zero; a tap at x 540 on a
        // width of 1080 gives 0.5.
        detectReaderTap { point ->
            val zone = readerTapAction(
                preferences.turning,
                point.x / size.width.coerceAtLeast(1),
                point.y / size.height.coerceAtLeast(1),
            )
            if (zone == ReaderTapAction.MENU) {
                onTap()
            } else {
                // The page turn suspends, so it runs in scope and the tap callback returns without
                // waiting for it.
                scope.launch {
                    ReaderTapTurn(
                        preferences,
                        point,
                        pointerInput,
                        pager,
                        pages,
                        onCursor,
                    ).run()
                }
            }
        }
    }
}
