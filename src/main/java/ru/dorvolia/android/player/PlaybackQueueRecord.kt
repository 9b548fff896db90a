/*
 * Flat row for a stored queue: its settings and index, with the tracks kept in the document named
 * by tracksFile.
 */
package ru.dorvolia.android.player

data class PlaybackQueueRecord(
    val owner: String,
    val id: String,
    val title: String,
    val trackIndex: Int,
    val speed: Float,
    val repeatMode: Int,
    val shuffle: Boolean,
    val tracksFile: String,
    val updatedAt: Long
)
