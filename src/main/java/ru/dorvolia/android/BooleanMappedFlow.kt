/*
 * Wraps a Boolean flow; each collect runs the source through a BooleanMappedCollector around the
 * caller's collector.
 */
package ru.dorvolia.android

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BooleanMappedFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BooleanMappedCollector(collector))
    }
}
