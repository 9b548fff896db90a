/*
 * When disposed, detaches the player from the view, stops keeping the screen on, and reports that
 * there are no video bounds.
 */
package ru.dorvolia.android.ui.player

import android.graphics.Rect
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.ui.PlayerView

private class PlayerViewDisposeEffect(
    private val playerView: PlayerView,
    private val onVideoBounds: (Rect?) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        playerView.player = null
        playerView.keepScreenOn = false
        onVideoBounds(null)
    }
}
