/*
 * Adapts a Boolean collector to accept AuthState values, forwarding only each state's
 * authenticated flag downstream.
 */
package ru.dorvolia.android

import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.android.data.auth.AuthState

internal class AuthStateAuthenticatedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        collector.emit(value.authenticated)
    }
}
