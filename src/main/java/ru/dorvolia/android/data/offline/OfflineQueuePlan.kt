/*
 * Holds one planning result: download keys to reschedule and keys to start.
 */
package ru.dorvolia.android.data.offline

data class OfflineQueuePlan(
    val reschedule: List<String>,
    val start: List<String>,
)
