package ru.dorvolia.android.ui.fund

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

// Calls the current load-more callback each time a `true` value is emitted.
internal class LoadMoreCollector(
    private val loadMoreDelegate: State<() -> Unit>,
) : FlowCollector<Boolean> {
    /**
     * Reads the delegate's value on every emit, so the latest callback runs; false is ignored.
     */
    override suspend fun emit(value: Boolean) {
        if (value) loadMoreDelegate.value()
    }
}
