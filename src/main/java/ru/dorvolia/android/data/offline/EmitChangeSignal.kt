/*
 * Sends a single Unit to the collector as a bare change notification.
 */
package ru.dorvolia.android.data.offline

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Unit>.emitChangeSignal() {
    emit(Unit)
}
