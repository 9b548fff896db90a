/*
 * Gives null as the content type for every index, after reading the track.
 */
package ru.dorvolia.android.ui.player

import ru.dorvolia.android.player.PlaybackTrack

private class IndexedItemType(private val items: List<PlaybackTrack>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
