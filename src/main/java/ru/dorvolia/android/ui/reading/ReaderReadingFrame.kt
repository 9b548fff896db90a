/*
 * Lays out the reading screen: a clipped viewport for the page content fills the space left above
 * an optional info slot and a thin progress bar. Toolbar, notices and an optional seek slider sit
 * in an overlay that slides up from the bottom when controls are visible. The overlay is drawn
 * over the viewport and stops above the progress bar. The shared app motion policy decides whether
 * the overlay animates. The seek slider keeps a local draft value while dragging and reports it
 * once the drag ends.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.ui.components.SeekProgressSlider
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Both the progress bar and the seek slider are gated by `ready`. Before that, the bar is replaced
 * by an empty strip of the same height and the slider is left out.
 */
@Composable
fun ReaderReadingFrame(
    palette: ReaderPalette,
    controlsVisible: Boolean,
    ready: Boolean,
    progress: Float,
    modifier: Modifier = Modifier,
    insets: WindowInsets = WindowInsets.systemBarsIgnoringVisibility.union(WindowInsets.displayCutout),
    toolbar: @Composable () -> Unit,
    notices: @Composable () -> Unit,
    readingInfo: (@Composable () -> Unit)? = null,
    onSeek: ((Float) -> Unit)? = null,
    showProgressBar: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // Insets padding applies to both the column and the overlay, so neither draws under system
    // bars or a display cutout.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.background)
            .windowInsetsPadding(insets),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            // weight(1f) gives the viewport whatever height remains after readingInfo and the
            // progress strip are measured. clipToBounds keeps content from painting over them.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
                    .clipToBounds()
                    .testTag("reader-viewport"),
            ) {
                content()
            }
            readingInfo?.invoke()
            if (showProgressBar) {
                // The placeholder matches the bar's height, so the viewport does not resize and
                // shift the page when `ready` flips to true.
                if (ready) {
                    ReaderReadingProgress(progress = progress, palette = palette)
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(ReadingProgressHeight),
                    )
                }
            }
        }
        // When the policy is not decorative, the overlay appears and disappears instantly with no
        // slide or fade.
        val motionPolicy = LocalAppMotionPolicy.current
        val enter = if (motionPolicy.decorative) {
            // An initial offset of `it` starts the overlay one full own-height below its resting
            // place. The fade is shorter than the slide, so it is fully opaque before the slide
            // ends.
            slideInVertically(
                animationSpec = tween(durationMillis = 240),
                initialOffsetY = { it },
            ) + fadeIn(
                animationSpec = tween(durationMillis = 180),
            )
        } else {
            EnterTransition.None
        }
        val exit = if (motionPolicy.decorative) {
            slideOutVertically(
                animationSpec = tween(durationMillis = 200),
                targetOffsetY = { it },
            ) + fadeOut(
                animationSpec = tween(durationMillis = 120),
            )
        } else {
            ExitTransition.None
        }
        // The bottom padding equals the strip height whenever the bar or its placeholder is
        // present. This keeps the progress line visible under open controls.
        AnimatedVisibility(
            visible = controlsVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = if (showProgressBar) ReadingProgressHeight else 0.dp)
                .fillMaxWidth(),
            enter = enter,
            exit = exit,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(palette.background),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("reader-notices"),
                ) {
                    notices()
                }
                if (ready && onSeek != null) {
                    ReaderSeekProgress(
                        progress = progress,
                        palette = palette,
                        onSeek = onSeek,
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("reader-toolbar"),
                ) {
                    toolbar()
                }
            }
        }
    }
}

@Composable
private fun ReaderSeekProgress(
    progress: Float,
    palette: ReaderPalette,
    onSeek: (Float) -> Unit,
) {
    // Non-finite input becomes 0, and other values are clamped, so 1.4 shows as 1.
    val sourceProgress = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
    // Null means the slider follows the external progress. A non-null value is the user's
    // in-progress drag.
    var draftProgress by remember { mutableStateOf<Float?>(null) }

    SeekProgressSlider(
        value = draftProgress ?: sourceProgress,
        onValueChange = { draftProgress = it },
        onValueChangeFinished = remember(onSeek) {
            {
                draftProgress?.let(onSeek)
                draftProgress = null
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .testTag("reader-seek"),
        description = "Перейти к месту в книге",
        thumbColor = DorvoliaColors.gold,
        trackColor = palette.secondary.copy(alpha = 0.18f),
    )
}

@Composable
private fun ReaderReadingProgress(
    progress: Float,
    palette: ReaderPalette,
) {
    // Same sanitising as the slider, so NaN or infinity draws an empty bar instead of a broken
    // rect.
    val clampedProgress = if (progress.isFinite()) progress.coerceIn(0f, 1f) else 0f
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(ReadingProgressHeight)
            .testTag("reader-progress")
            .progressSemantics(clampedProgress)
            .semantics { contentDescription = "Прогресс чтения" },
    ) {
        // A faint full-width track is drawn first, then the gold fill over it from the left. At
        // 300px wide and progress 0.25, the fill is 75px.
        drawRect(color = palette.secondary.copy(alpha = 0.12f))
        drawRect(
            color = DorvoliaColors.gold,
            size = Size(size.width * clampedProgress, size.height),
        )
    }
}

/**
 * Shared by the progress bar, its placeholder and the overlay's bottom padding; all three must
 * stay equal.
 */
private val ReadingProgressHeight = 3.dp
