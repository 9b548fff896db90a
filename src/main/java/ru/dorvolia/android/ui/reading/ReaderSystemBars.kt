/*
 * Puts the hosting activity's system bars into reader mode and restores them when the composable
 * leaves. It unwraps the context to an Activity and does nothing if there is no Activity or
 * window. A DisposableEffect keyed on the window saves the bar appearance and behavior once, and
 * restores them on dispose. A SideEffect reapplies the reader settings after every successful
 * recomposition.
 */
package ru.dorvolia.android.ui.reading

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

@Composable
fun ReaderSystemBars(
    controlsVisible: Boolean,
    keepStatusBar: Boolean,
    palette: ReaderPalette,
) {
    val context = LocalContext.current
    var current = context
    // Composition contexts can be wrapper chains, so this follows baseContext until it reaches an
    // Activity or a non-wrapper.
    while (current is ContextWrapper && current !is Activity) {
        current = current.baseContext
    }
    val activity = current as? Activity ?: return
    val window = activity.window ?: return
    DisposableEffect(window) {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        val light = controller.isAppearanceLightStatusBars
        val lightNavigation = controller.isAppearanceLightNavigationBars
        val behavior = controller.systemBarsBehavior
        onDispose {
            // Restore the window's original system bar state
            controller.show(WindowInsetsCompat.Type.systemBars())
            controller.isAppearanceLightStatusBars = light
            controller.isAppearanceLightNavigationBars = lightNavigation
            controller.systemBarsBehavior = behavior
            // Asks for the insets to be dispatched again, so layouts see the restored bars.
            ViewCompat.requestApplyInsets(window.decorView)
        }
    }
    SideEffect {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Bars get the light appearance only when the background luminance is above 0.5. For
        // example, white at 1.0 gets it and black at 0.0 does not.
        controller.isAppearanceLightStatusBars = palette.background.luminance() > 0.5f
        controller.isAppearanceLightNavigationBars = palette.background.luminance() > 0.5f
        // The status bar stays visible while the controls are shown or keepStatusBar is set. The
        // navigation bar follows the controls alone.
        if (controlsVisible || keepStatusBar) controller.show(WindowInsetsCompat.Type.statusBars()) else controller.hide(WindowInsetsCompat.Type.statusBars())
        if (controlsVisible) controller.show(WindowInsetsCompat.Type.navigationBars()) else controller.hide(WindowInsetsCompat.Type.navigationBars())
    }
}
