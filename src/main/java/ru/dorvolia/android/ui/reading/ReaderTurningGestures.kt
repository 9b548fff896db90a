/*
 * Reports a single-finger tap's release position, rejecting gestures that move past touch slop,
 * add fingers, get consumed, or last past the long-press timeout.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectReaderTap(
    onTap: (Offset) -> Unit,
) {
    awaitEachGesture {
        val down = awaitFirstDown()
        var moved = false
        var lastChange = down
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // Losing the original pointer or seeing any extra finger disqualifies the tap; moved
            // is never reset afterwards.
            if (change == null || event.changes.size > 1) {
                moved = true
            } else if (event.changes.any { it.isConsumed }) {
                moved = true
            } else {
                val delta = change.position - down.position
                if (delta.getDistance() > viewConfiguration.touchSlop) {
                    moved = true
                }
            }
            if (change != null) {
                lastChange = change
            }
            // Looping until every pointer lifts drains a disqualified gesture before returning.
            if (event.changes.none { it.pressed }) break
        }
        // Uses the original pointer's last seen change, so down at 1000 ms and release at 1450 ms
        // gives 450.
        val heldFor = lastChange.uptimeMillis - down.uptimeMillis
        if (moved || heldFor >= viewConfiguration.longPressTimeoutMillis) return@awaitEachGesture
        onTap(lastChange.position)
    }
}
