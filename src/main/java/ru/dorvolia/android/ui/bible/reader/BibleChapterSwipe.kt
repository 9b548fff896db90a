/*
 * Adds a horizontal swipe gesture that calls onChapter with 1 or -1 when a drag ends beyond a
 * distance threshold. onChapter is read through updated state, so a new callback doesn't restart
 * the gesture. A change to enabled or chapterKey restarts pointer input and resets any drag in
 * progress.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
fun Modifier.bibleChapterSwipe(
    enabled: Boolean,
    chapterKey: Any,
    onChapter: (Int) -> Unit,
): Modifier {
    val latestAction = rememberUpdatedState(onChapter)
    val handler = remember(enabled, latestAction) {
        PointerInputEventHandler {
            if (!enabled) return@PointerInputEventHandler
            // The threshold is 20% of the width, clamped to between 56 and 128 dp. For example, a
            // width of 400 dp gives 80 dp and a width of 200 dp gives 56 dp.
            val threshold = (size.width * 0.2f)
                .coerceIn(56.dp.toPx(), 128.dp.toPx())
            var dragged = 0f
            detectHorizontalDragGestures(
                onDragStart = { dragged = 0f },
                onDragEnd = {
                    // Swiping left goes to the next chapter, swiping right to the previous one.
                    if (abs(dragged) >= threshold) {
                        latestAction.value(if (dragged < 0f) 1 else -1)
                    }
                    dragged = 0f
                },
                onDragCancel = { dragged = 0f },
            ) { change, amount ->
                change.consume()
                // The signed deltas add up, so a negative total means the drag went left overall.
                dragged += amount
            }
        }
    }
    return pointerInput(enabled, chapterKey, handler)
}
