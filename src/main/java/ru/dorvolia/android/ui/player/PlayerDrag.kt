/*
 * Keeps one PlayerDragState across recompositions and points its onCollapse at the latest
 * callback, so a later collapse never calls a stale lambda.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

@Composable
fun rememberPlayerDragState(onCollapse: () -> Unit): PlayerDragState {
    val onCollapsePlayer = rememberUpdatedState(onCollapse)
    return remember { PlayerDragState() }.also { drag ->
        drag.onCollapse = remember(onCollapsePlayer) { { onCollapsePlayer.value() } }
    }
}
