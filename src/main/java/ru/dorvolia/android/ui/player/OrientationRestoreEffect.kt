/*
 * When disposed, shows the system bars again and restores the screen orientation that was
 * requested before.
 */
package ru.dorvolia.android.ui.player

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

private class OrientationRestoreEffect(
    private val activity: Activity?,
    private val originalOrientation: Int
) : DisposableEffectResult {
    override fun dispose() {
        // Restoring is skipped during a configuration change, in picture-in-picture mode, or while
        // the activity finishes, so those transitions leave the window as it is.
        if (activity != null &&
            !activity.isChangingConfigurations &&
            !activity.isInPictureInPictureMode &&
            !activity.isFinishing
        ) {
            WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                .show(WindowInsetsCompat.Type.systemBars())
            activity.requestedOrientation = originalOrientation
        }
    }
}
