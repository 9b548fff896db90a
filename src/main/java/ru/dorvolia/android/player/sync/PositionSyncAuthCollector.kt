/*
 * Wakes the position sync loop when a changed key matches the current owner's key or "guest" while
 * the user is authenticated.
 */
package ru.dorvolia.android.player.sync

import kotlinx.coroutines.flow.FlowCollector

internal class PositionSyncAuthCollector(
    private val coordinator: PositionSyncCoordinator,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val current = coordinator.auth.state.value
        if (
            (value == coordinator.store.ownerKey(current.ownerId) || value == "guest") &&
                coordinator.auth.state.value.authenticated
        ) {
            // trySend does not suspend, so if the channel cannot take the signal, this wake-up is
            // dropped.
            coordinator.signals.trySend(Unit)
        }
    }
}
