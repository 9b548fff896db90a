package ru.dorvolia.android.ui.player

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.input.pointer.PointerInputScope

class PlayerDragState {
    private val offsetPxState = mutableFloatStateOf(0f)
    private var settling = false
    var onCollapse: () -> Unit = {}

    var offsetPx: Float
        get() = offsetPxState.floatValue
        private set(value) {
            offsetPxState.floatValue = value
        }

    /**
     * Returns the delta actually applied. Offset floors at 0, and input is dropped while settling.
     * Offset 10 with delta -25 returns -10.
     */
    fun consume(delta: Float): Float {
        if (settling) return 0f
        val previous = offsetPx
        offsetPx = (previous + delta).coerceAtLeast(0f)
        return offsetPx - previous
    }

    suspend fun settle(heightPx: Int) {
        if (settling || offsetPx <= 0f) return
        settling = true
        // Collapse once the drag passes 18% of the player height, otherwise snap back.
        val shouldCollapse = offsetPx > heightPx * 0.18f
        try {
            Animatable(offsetPx).animateTo(
                targetValue = if (shouldCollapse) heightPx.toFloat() else 0f,
                animationSpec = tween(
                    durationMillis = if (shouldCollapse) 190 else 230,
                ),
            ) { offsetPx = value }
            // Reached only when the animation completes, so cancellation skips onCollapse.
            if (shouldCollapse) {
                onCollapse()
            }
        } finally {
            settling = false
            // A snap-back always ends at rest, even when cancelled.
            if (!shouldCollapse) {
                offsetPx = 0f
            }
        }
    }

    /** A finished drag settles against the pointer area's height in pixels. */
    suspend fun end(pointer: PointerInputScope) = settle(pointer.size.height)

    /** A cancelled drag settles the same way, so the sheet never stays half pulled. */
    suspend fun cancel(pointer: PointerInputScope) = settle(pointer.size.height)
}
