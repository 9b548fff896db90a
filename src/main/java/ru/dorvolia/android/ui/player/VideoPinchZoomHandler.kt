/*
 * Checks each touch gesture on the video for a two-finger pinch and switches the display between
 * fill and fit. The zoom ratios of successive events are multiplied together, and once the product
 * leaves the band from 0.86 to 1.16, fill is set, reveal runs and the product restarts at 1.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class VideoPinchZoomHandler(
    private val displaySettings: VideoDisplaySettings,
    private val visibleState: MutableState<Boolean>,
    private val interactionState: MutableIntState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            var pinchZoom = 1f
            var event = awaitPointerEvent()
            while (true) {
                val zoomingPointers = event.changes.count { it.pressed }
                if (zoomingPointers >= 2) {
                    pinchZoom *= event.calculateZoom()
                    // For example, two events each zooming by 1.08 give 1.1664, which is past
                    // 1.16, so fill turns on.
                    if (pinchZoom > 1.16f) {
                        displaySettings.setFill(true)
                        visibleState.reveal(interactionState)
                        pinchZoom = 1f
                    }
                    if (pinchZoom < 0.86f) {
                        displaySettings.setFill(false)
                        visibleState.reveal(interactionState)
                        pinchZoom = 1f
                    }
                    event.changes.forEach { it.consume() }
                } else {
                    // With fewer than two fingers down, the product resets, so a later pinch
                    // starts fresh.
                    pinchZoom = 1f
                }
                // The gesture ends only when every pointer has been lifted.
                if (event.changes.none { it.pressed }) return@awaitEachGesture
                event = awaitPointerEvent()
            }
        }
    }
}
