/*
 * Holds a controller and a fixed track index; each invocation calls seekToTrack with that index.
 */
package ru.dorvolia.android.ui.player

import ru.dorvolia.android.player.PlaybackController

internal class CompactAudioQueueSeek(
    private val controller: PlaybackController,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        controller.seekToTrack(index)
    }
}
