/*
 * While the splash is showing on a window below API 35, the effect clears the status bar color,
 * and from API 27 the navigation bar color too. It puts the saved colors back on dispose, which
 * runs when the window or flag changes or the composable leaves.
 */
package ru.dorvolia.android

import android.os.Build
import android.view.Window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
internal fun SplashSystemBars(window: Window?, showing: Boolean) {
    DisposableEffect(window, showing) {
        val shouldOverride = window != null && showing && Build.VERSION.SDK_INT < 35
        // Both colors are read before clearing so onDispose can restore them; below API 27 the
        // navigation color is only written back unchanged.
        val statusBarColor = if (shouldOverride) window.statusBarColor else 0
        val navigationBarColor = if (shouldOverride) window.navigationBarColor else 0

        if (shouldOverride) {
            window.statusBarColor = 0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                window.navigationBarColor = 0
            }
        }

        onDispose {
            if (shouldOverride) {
                window.statusBarColor = statusBarColor
                window.navigationBarColor = navigationBarColor
            }
        }
    }
}
