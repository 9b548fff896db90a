/*
 * Row marking that prepareSync has already queued this owner's stored positions for sync.
 */
package ru.dorvolia.android.player

data class PlaybackSyncRecord(
    val owner: String
)
