/*
 * Settles the player drag state using the current height of the pointer input area, from a suspend
 * call.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

private class DragSettleFirst(
    private val drag: PlayerDragState,
    private val pointerScope: PointerInputScope
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        drag.settle(pointerScope.size.height)
    }
}
