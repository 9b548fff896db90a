/*
 * Exposes an auth state flow as owner and generation pairs.
 */
package ru.dorvolia.android.player.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.dorvolia.android.data.auth.AuthState

internal class AuthPairFlow(
    private val source: Flow<AuthState>,
) : Flow<Pair<String?, Long>> {
    override suspend fun collect(collector: FlowCollector<Pair<String?, Long>>) {
        // Each collect starts a new collection of the source and wraps the downstream collector so
        // every state is mapped.
        source.collect(AuthPairCollector(collector))
    }
}
