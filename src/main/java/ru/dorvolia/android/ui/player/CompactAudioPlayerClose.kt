/*
 * Wraps a PlaybackController as a no-argument function that calls close() on every invocation.
 */
package ru.dorvolia.android.ui.player

import ru.dorvolia.android.player.PlaybackController

internal class CompactAudioPlayerClose(
    private val controller: PlaybackController,
) : () -> Unit {
    override fun invoke() {
        controller.close()
    }
}
