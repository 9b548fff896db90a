/*
 * Runs one owner's sync loop. It resets the coordinator's counters, retries preparation until it
 * succeeds, and reconciles once. After that it reconciles after each signal, spacing runs from the
 * last attempt.
 */
package ru.dorvolia.android.player.sync

import android.os.SystemClock

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay

import ru.dorvolia.analytics.AnalyticsArea
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.DiagnosticOperation

internal suspend fun runSync(coordinator: PositionSyncCoordinator, pair: Pair<String?, Long>) {
    // With no owner id, which means auth is not yet initialized, there is nothing to sync.
    val ownerId = pair.first ?: return
    val ownerGeneration = pair.second
    val owner = coordinator.store.ownerKey(ownerId)
    coordinator.etag = null
    coordinator.failureCount = 0
    coordinator.lastAttempt = 0L
    while (true) {
        try {
            coordinator.saved.prepare(owner)
            coordinator.store.prepareSync(owner)
            coordinator.library.sync.prepare(owner)
            break
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Capping the count at 7 keeps the retry delay bounded.
            coordinator.failureCount = (coordinator.failureCount + 1).coerceAtMost(7)
            coordinator.errors.report(
                "Не удалось подготовить синхронизацию.",
                cause,
                DiagnosticOperation.SYNC_PREPARE,
                AnalyticsProperties(
                    area = AnalyticsArea.USER_STATE,
                    count = coordinator.failureCount,
                ),
            )
            delay(syncFailureDelay(coordinator.failureCount))
        }
    }
    coordinator.reconcile(owner, ownerGeneration)
    while (true) {
        coordinator.signals.receive()
        val elapsed = SystemClock.elapsedRealtime() - coordinator.lastAttempt
        val minimum = if (coordinator.urgent) 10000L else 60000L
        // Urgency applies to one wait only.
        coordinator.urgent = false
        // For example, an urgent run with 3000 ms elapsed waits 7000 ms. The wait is never less
        // than 700 ms.
        delay((minimum - elapsed).coerceAtLeast(700L))
        coordinator.reconcile(owner, ownerGeneration)
    }
}
