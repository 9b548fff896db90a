/*
 * Names the five states of an offline download, from queued through ready or failed.
 */
package ru.dorvolia.android.data.offline

enum class OfflineStatus {
    QUEUED,
    RUNNING,
    PAUSED,
    READY,
    FAILED,
}
