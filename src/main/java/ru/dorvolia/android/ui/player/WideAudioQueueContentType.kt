/*
 * Gives every queue row the same null content type, after first reading the track at that index.
 */
package ru.dorvolia.android.ui.player

import ru.dorvolia.android.player.PlaybackTrack

class WideAudioQueueContentType(
    private val items: List<PlaybackTrack>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Out-of-range indexes still throw here before null is returned.
        items[index]
        return null
    }
}
