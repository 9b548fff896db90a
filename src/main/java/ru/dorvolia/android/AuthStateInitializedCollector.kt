/*
 * Filters AuthState values, forwarding to the wrapped collector only states whose initialized flag
 * is set; all others are silently dropped.
 */
package ru.dorvolia.android

import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.android.data.auth.AuthState

internal class AuthStateInitializedCollector(
    private val collector: FlowCollector<AuthState>,
) : FlowCollector<AuthState> {
    override suspend fun emit(value: AuthState) {
        if (value.initialized) collector.emit(value)
    }
}
