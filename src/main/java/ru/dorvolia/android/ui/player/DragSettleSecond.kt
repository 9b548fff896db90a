/*
 * Calls settle on the player drag state with the pointer area's height whenever this suspend
 * wrapper is invoked.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

private class DragSettleSecond(
    private val drag: PlayerDragState,
    private val pointerScope: PointerInputScope
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        drag.settle(pointerScope.size.height)
    }
}
