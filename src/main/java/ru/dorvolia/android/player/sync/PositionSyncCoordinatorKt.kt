@file:JvmName("PositionSyncCoordinatorKt")

package ru.dorvolia.android.player.sync

/**
 * Doubles from 5 s: attempt 1 gives 10 s, attempt 6 gives 320 s, capped to 300 s.
 */
fun syncFailureDelay(attempt: Int): Long = ((1L shl attempt.coerceIn(0, 6)) * 5000L)
    .coerceAtMost(300000L)
