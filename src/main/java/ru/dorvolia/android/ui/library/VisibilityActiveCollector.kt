/*
 * Adapts a Boolean collector to receive MineViewModel.Visibility values, passing on only each
 * value's active flag.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.FlowCollector

class VisibilityActiveCollector<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit((value as MineViewModel.Visibility).active)
    }
}
