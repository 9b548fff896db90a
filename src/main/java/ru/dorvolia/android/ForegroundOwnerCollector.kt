/*
 * Flow collector that passes each emitted owner string, null included, unchanged to the foreground
 * statistics owner call.
 */
package ru.dorvolia.android

import kotlinx.coroutines.flow.FlowCollector

import ru.dorvolia.android.data.usage.ForegroundStatistics

internal class ForegroundOwnerCollector(
    private val foregroundStatistics: ForegroundStatistics,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        foregroundStatistics.owner(value)
    }
}
