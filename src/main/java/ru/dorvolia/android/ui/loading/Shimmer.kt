/*
 * Draws loading placeholders: SkeletonGroup creates or reuses one ShimmerStyle and shares it
 * through a composition local, and each SkeletonBlock inside draws a flat base with a light band
 * sliding across it. The band's position comes from a single shared animated phase, so all blocks
 * in a group move in step. The phase is null, and blocks stay flat, when decorative motion is off
 * or the lifecycle is below STARTED. SkeletonBlock must be called inside a SkeletonGroup.
 */
package ru.dorvolia.android.ui.loading

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaColors
import kotlin.math.max

/**
 * Null outside any group, which is how blocks detect a missing SkeletonGroup.
 */
private val LocalShimmerStyle = staticCompositionLocalOf<ShimmerStyle?> { null }

/**
 * For example, a stopped screen (state CREATED) returns false even when decorative motion is
 * allowed.
 */
internal fun shouldAnimateShimmer(decorative: Boolean, lifecycle: Lifecycle.State): Boolean =
    decorative && lifecycle.isAtLeast(Lifecycle.State.STARTED)

/** Общее состояние для всех плейсхолдеров в одном wait-state. */
@Composable
fun SkeletonGroup(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // A nested group reuses the outer style, so the whole tree follows one phase.
    val style = LocalShimmerStyle.current ?: rememberShimmerStyle()
    CompositionLocalProvider(LocalShimmerStyle provides style) {
        // Hides the children from accessibility and exposes one loading description instead.
        Box(modifier.clearAndSetSemantics { contentDescription = "Загрузка содержимого" }) { content() }
    }
}

@Composable
private fun rememberShimmerStyle(): ShimmerStyle {
    val decorative = LocalAppMotionPolicy.current.decorative
    val lifecycleState = LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // When this turns false the infinite transition leaves composition and stops, and the null
    // phase draws static blocks.
    val phase = if (shouldAnimateShimmer(decorative, lifecycleState.value)) {
        rememberInfiniteTransition(label = "Плейсхолдеры загрузки").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1450, easing = LinearEasing), RepeatMode.Restart),
            label = "Светлая полоса",
        )
    } else null
    val dark = DorvoliaColors.darkMode
    // Keyed on the phase State object, so animation frames do not rebuild the style; only a theme
    // change or start/stop does.
    return remember(dark, phase) {
        ShimmerStyle(
            base = if (dark) Color(0xFF303943) else Color(0xFFE7E9EC),
            highlight = if (dark) Color(0xFF424D58) else Color(0xFFF6F7F9),
            phase = phase,
        )
    }
}

@Composable
fun SkeletonBlock(modifier: Modifier, radius: Dp = 12.dp) {
    // Throws IllegalStateException when used outside SkeletonGroup.
    val style = LocalShimmerStyle.current ?: error("SkeletonBlock требует SkeletonGroup")
    Box(
        modifier
            .clip(RoundedCornerShape(radius))
            .drawWithCache {
            // The band covers 55% of the width but never less than 72dp.
            val bandWidth = max(size.width * .55f, 72.dp.toPx())
            val brush = Brush.linearGradient(
                colors = listOf(style.base, style.highlight, style.base),
                start = Offset.Zero,
                end = Offset(bandWidth, 0f),
            )
            onDrawBehind {
                drawRect(style.base)
                style.phase?.let { animatedPhase ->
                    val offset = -bandWidth + (size.width + bandWidth) * animatedPhase.value
                    // Save and restore keep the translation from shifting anything drawn
                    // afterwards, even if drawing throws.
                    drawContext.canvas.save()
                    try {
                        drawContext.canvas.translate(offset, 0f)
                        drawRect(brush, size = Size(bandWidth, size.height))
                    } finally {
                        drawContext.canvas.restore()
                    }
                }
            }
        },
    )
}

@Composable
fun SkeletonLine(widthFraction: Float = 1f, height: Dp = 12.dp) {
    SkeletonBlock(Modifier.fillMaxWidth(widthFraction).height(height), radius = 5.dp)
}
