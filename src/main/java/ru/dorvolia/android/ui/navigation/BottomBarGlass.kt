/*
 * Adds an optional frosted-glass backdrop behind a bottom bar using the Haze library.
 * BottomBarGlassScope decides whether blur is allowed and publishes a HazeState through a
 * composition local, or null when it is not. Content behind the bar tags itself with
 * bottomBarGlassSource, and the bar applies bottomBarGlassEffect. Both modifiers return the
 * receiver unchanged when the local is null, so they only draw glass when used inside the scope.
 */
package ru.dorvolia.android.ui.navigation

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeEffectScope
import dev.chrisbanes.haze.HazeInputScale
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Defaults to null, so any use outside BottomBarGlassScope gets no glass.
 */
private val LocalBarBackdrop = staticCompositionLocalOf<HazeState?> { null }

@Composable
fun BottomBarGlassScope(content: @Composable () -> Unit) {
    // The glass backdrop is only used on Android 12+ and when decorative motion is allowed.
    val decorative = if (Build.VERSION.SDK_INT >= 31) {
        LocalAppMotionPolicy.current.decorative
    } else {
        false
    }
    val state = rememberHazeState(blurEnabled = decorative)
    // When blur is not allowed, descendants see null rather than a disabled state, so the source
    // and effect modifiers skip Haze entirely.
    CompositionLocalProvider(LocalBarBackdrop provides state.takeIf { decorative }, content = content)
}

@Composable
@ReadOnlyComposable
fun Modifier.bottomBarGlassSource(): Modifier =
    LocalBarBackdrop.current?.let { hazeSource(it) } ?: this

@Composable
fun Modifier.bottomBarGlassEffect(): Modifier {
    val state = LocalBarBackdrop.current ?: return this
    val palette = DorvoliaColors.palette
    // Keyed on the palette, so the configuration block is rebuilt only when the theme palette
    // changes, not on every recomposition.
    val effect: HazeEffectScope.() -> Unit = remember(palette) {
        {
            backgroundColor = palette.background
            blurRadius = 32.dp
            noiseFactor = 0f
            // The blur is computed from the content at half resolution.
            inputScale = HazeInputScale.Fixed(0.5f)
            tints = listOf(
                HazeTint(
                    if (palette.darkMode) {
                        palette.surface.copy(alpha = 0.70f)
                    } else {
                        Color(0xFFEDF5FC).copy(alpha = 0.66f)
                    }
                )
            )
        }
    }
    return hazeEffect(state = state, block = effect)
}

/**
 * Lets callers pick an opaque bar background when no backdrop is provided.
 */
@Composable
@ReadOnlyComposable
fun bottomBarGlassAvailable(): Boolean = LocalBarBackdrop.current != null
