/*
 * Hides content in video-only mode but keeps measuring it with the constraints last seen outside
 * that mode, so its layout does not change while it is hidden.
 */
package ru.dorvolia.android.ui.player.pip

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth

@Composable
fun Modifier.pipBackground(videoOnly: Boolean): Modifier = let { modifier ->
  val foregroundBounds = remember { ForegroundBounds() }
  modifier
    .graphicsLayer {
      alpha = when {
        videoOnly -> 0f
        else -> 1f
      }
    }
    .layout { measurable, constraints ->
      if (!videoOnly) {
        foregroundBounds.constraints = constraints
      }
      // If no pass has run outside video-only mode yet, the holder is null and the current
      // constraints are used.
      val placeable = measurable.measure(foregroundBounds.constraints ?: constraints)
      // The reported size is clamped to the current constraints, so a larger child overflows from
      // the top-left corner.
      layout(
        width = constraints.constrainWidth(placeable.width),
        height = constraints.constrainHeight(placeable.height)
      ) {
        placeable.place(0, 0)
      }
    }
}
