/*
 * Renders a playback-position seek bar over a 0..1 fraction. A Material3 Slider handles touch and
 * drags, using a circular thumb and a hand-drawn track, while the wrapping Box carries the only
 * accessibility node. The Slider hides itself from accessibility, so services see the Box, whose
 * setProgress action clamps the request and then calls onValueChange followed by
 * onValueChangeFinished. A shared interaction source lets the thumb deepen its shadow while
 * dragged, and the layout direction decides which edge the fill grows from.
 */
package ru.dorvolia.android.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun SeekProgressSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    description: String = "Позиция воспроизведения",
    thumbColor: Color = DorvoliaColors.gold,
    trackColor: Color = DorvoliaColors.border,
) {
    // Remembered so the same source survives recomposition; handing it to the Slider is what lets
    // isDragged reflect real drags.
    val interactionSource = remember { MutableInteractionSource() }
    val isDragged by interactionSource.collectIsDraggedAsState()
    // When disabled, the fill and thumb take the track color, so the filled portion blends into
    // the background line.
    val activeTrackColor = if (enabled) thumbColor else trackColor
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .semantics(mergeDescendants = true) {
                contentDescription = description
                // The reported value is clamped even though the Slider receives value unclamped,
                // so 1.3 is announced as 1.0.
                progressBarRangeInfo = ProgressBarRangeInfo(
                    current = value.coerceIn(0f, 1f),
                    range = 0f..1f,
                    steps = 0,
                )
                if (!enabled) disabled()
                // Returns true only when enabled and the clamped target differs from value. For
                // example, with value 0.5 a request of 0.5 returns false and fires nothing, while
                // a request of 1.4 clamps to 1.0 and fires both callbacks.
                setProgress { targetValue ->
                    val clampedTargetValue = targetValue.coerceIn(0f, 1f)
                    val shouldHandle = enabled && clampedTargetValue != value
                    if (shouldHandle) {
                        onValueChange(clampedTargetValue)
                        // An accessibility jump is a complete seek with no drag after it, so the
                        // finish callback follows immediately.
                        onValueChangeFinished()
                    }
                    shouldHandle
                }
            },
    ) {
        Slider(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .semantics {
                    // Keeps the Slider's own node out of the tree so it does not duplicate the
                    // Box's merged node.
                    hideFromAccessibility()
                },
            enabled = enabled,
            onValueChangeFinished = onValueChangeFinished,
            interactionSource = interactionSource,
            thumb = {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .testTag("player-seek-thumb")
                        .shadow(
                            elevation = if (isDragged) 4.dp else 2.dp,
                            shape = CircleShape,
                        )
                        .background(
                            color = activeTrackColor,
                            shape = CircleShape,
                        )
                        .border(
                            width = 1.5.dp,
                            color = Color.White.copy(alpha = if (enabled) 0.8f else 0.3f),
                            shape = CircleShape,
                        ),
                )
            },
            track = { sliderState ->
                // Drawn manually so the filled part grows from the layout's start edge.
                Canvas(modifier = Modifier.fillMaxWidth().height(4.dp)) {
                    // In right-to-left layouts the line runs from the right edge toward x = 0, so
                    // the fill also starts on the right.
                    val startX = if (isRtl) size.width else 0f
                    val centerY = size.height / 2
                    val lineStart = Offset(startX, centerY)
                    val lineEnd = Offset(if (isRtl) 0f else size.width, centerY)

                    drawLine(
                        color = trackColor,
                        start = lineStart,
                        end = lineEnd,
                        strokeWidth = size.height,
                        cap = StrokeCap.Round,
                    )

                    // Reads the slider state handed to the track lambda, clamped so an
                    // out-of-range value cannot draw past either end.
                    val fraction = sliderState.value.coerceIn(0f, 1f)
                    // A zero-length line with a round cap would still paint a dot at the start
                    // edge, so nothing is drawn at 0.
                    if (fraction > 0f) {
                        // Interpolates along the line's direction. For example, with width 200,
                        // right-to-left layout and fraction 0.25, the end is 200 + (0 − 200) ×
                        // 0.25 = 150.
                        val activeEndX = lineStart.x + (lineEnd.x - lineStart.x) * fraction
                        val activeEnd = Offset(activeEndX, lineStart.y)
                        drawLine(
                            color = activeTrackColor,
                            start = lineStart,
                            end = activeEnd,
                            strokeWidth = size.height,
                            cap = StrokeCap.Round,
                        )
                    }
                }
            },
        )
    }
}
