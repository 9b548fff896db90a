package ru.dorvolia.android.data.offline

/**
 * One row of DownloadManager's table: its status, bytes so far, total size and reason code.
 */
data class SystemDownloadState(
    val status: Int,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val error: Int,
)
