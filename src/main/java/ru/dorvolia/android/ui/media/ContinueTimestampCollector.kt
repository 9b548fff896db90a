/*
 * Receives a map of clear timestamps keyed by owner and stores the current owner's value, or 0 if
 * absent, as continueClearedBefore.
 */
package ru.dorvolia.android.ui.media

import kotlinx.coroutines.flow.FlowCollector

internal class ContinueTimestampCollector(
    private val model: MediaCatalogViewModel,
) : FlowCollector<Map<String, Long>> {
    override suspend fun emit(value: Map<String, Long>) {
        model.mutableState.value = model.mutableState.value.copy(continueClearedBefore = value[model.ownerKey()] ?: 0L)
    }
}
