/*
 * Tracks one queued download by key, kind, download id and status.
 */
package ru.dorvolia.android.data.offline

data class OfflineQueueEntry(
    val key: String,
    val kind: String,
    val downloadId: Long,
    val ready: Boolean,
    val systemStatus: Int?,
)
