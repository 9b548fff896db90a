/*
 * Maps each auth state to an owner id and owner generation pair for the sync code.
 */
package ru.dorvolia.android.player.sync

import kotlinx.coroutines.flow.FlowCollector

import ru.dorvolia.android.data.auth.AuthState

internal class AuthPairCollector(
    private val collector: FlowCollector<Pair<String?, Long>>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        // The owner id stays null until the state is initialized, but the generation always passes
        // through.
        collector.emit((if (value.initialized) value.ownerId else null) to value.ownerGeneration)
    }
}
