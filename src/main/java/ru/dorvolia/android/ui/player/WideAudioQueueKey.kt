/*
 * Adapts a two-argument key function to the index-only form by passing it the track found at that
 * index.
 */
package ru.dorvolia.android.ui.player

import ru.dorvolia.android.player.PlaybackTrack

class WideAudioQueueKey(
    private val key: (index: Int, item: PlaybackTrack) -> Any,
    private val items: List<PlaybackTrack>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
