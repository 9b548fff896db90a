/*
 * Wraps an AuthState flow so that collecting it yields only initialized states. Each collection
 * wraps the caller's collector in an AuthStateInitializedCollector.
 */
package ru.dorvolia.android

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.android.data.auth.AuthState

internal class AuthStateInitializedFlow(
    private val flow: Flow<AuthState>,
) : Flow<AuthState> {
    override suspend fun collect(collector: FlowCollector<AuthState>) {
        flow.collect(
        AuthStateInitializedCollector(collector),
    )
    }
}
