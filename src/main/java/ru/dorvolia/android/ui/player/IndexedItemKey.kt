/*
 * Turns a key function of index and track into a lookup by index alone over a fixed track list.
 */
package ru.dorvolia.android.ui.player

import ru.dorvolia.android.player.PlaybackTrack

private class IndexedItemKey(
    private val key: ((index: Int, PlaybackTrack) -> Any),
    private val items: List<PlaybackTrack>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
