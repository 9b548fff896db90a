/*
 * Resume target: track index within the queue and start offset in milliseconds.
 */
package ru.dorvolia.android.player

data class QueueResumeCandidate(
    val index: Int,
    val positionMs: Long,
)
