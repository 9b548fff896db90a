/*
 * Turns each auth state into an owner key for the wrapped collector, emitting null until the state
 * is initialized.
 */
package ru.dorvolia.android

import kotlinx.coroutines.flow.FlowCollector

import ru.dorvolia.android.data.auth.AuthState

class OwnerKeyCollector<T>(
    private val collector: FlowCollector<String?>,
    private val application: DorvoliaApplication,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Elements must be AuthState; anything else throws ClassCastException.
        val state = value as AuthState
        collector.emit(
            if (state.initialized) {
                application.playbackStore.ownerKey(state.ownerId)
            } else {
                null
            },
        )
    }
}
