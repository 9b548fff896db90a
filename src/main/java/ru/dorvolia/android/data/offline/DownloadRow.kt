/*
 * Holds one download record per key, linking a work's file and format to its download id and ready
 * flag.
 */
package ru.dorvolia.android.data.offline

data class DownloadRow(
    val key: String,
    val workId: Long,
    val title: String,
    val kind: String,
    val fileId: Long,
    val format: String?,
    val mime: String,
    val sourceUrl: String,
    val filename: String,
    val downloadId: Long,
    val ready: Boolean,
    val addedAt: Long,
)
