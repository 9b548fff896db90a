/*
 * Forwards each flag-value pair to the wrapped collector only when its Boolean flag is false,
 * dropping the rest.
 */
package ru.dorvolia.android.ui.bible.reader

import kotlinx.coroutines.flow.FlowCollector

private class FirstFlagFilterCollector(private val collector: FlowCollector<Pair<Boolean, Any?>>) :
    FlowCollector<Pair<Boolean, Any?>> {
    override suspend fun emit(value: Pair<Boolean, Any?>) {
        if (!value.first) collector.emit(value)
    }
}
