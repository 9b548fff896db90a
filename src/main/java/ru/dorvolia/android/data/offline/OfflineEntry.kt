/*
 * Immutable snapshot of one offline download: its work and file, source URL and MIME type,
 * progress counters, status, local file and an optional message.
 */
package ru.dorvolia.android.data.offline

import java.io.File

data class OfflineEntry(
    val key: String,
    val workId: Long,
    val title: String,
    val kind: String,
    val fileId: Long,
    val format: String?,
    val mime: String,
    val sourceUrl: String,
    val status: OfflineStatus,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val localFile: File?,
    val addedAt: Long,
    val message: String? = null,
)
