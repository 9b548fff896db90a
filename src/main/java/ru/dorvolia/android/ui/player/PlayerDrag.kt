package ru.dorvolia.android.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

class PlayerDragState {
    private var onCollapse: (() -> Unit)? = null

    fun setOnCollapse(callback: () -> Unit) {
        onCollapse = callback
    }

    fun onCollapse() {
        onCollapse?.invoke()
    }
}

@Composable
fun rememberPlayerDragState(onCollapse: () -> Unit): PlayerDragState {
    // Holding the latest onCollapse in State lets the once-created lambda call the current
    // callback without rebuilding the drag state.
    val onCollapsePlayer = rememberUpdatedState(onCollapse)
    return remember { PlayerDragState() }.also { drag ->
        drag.setOnCollapse(remember(onCollapsePlayer) { { onCollapsePlayer.value() } })
    }
}
