package ru.dorvolia.android.ui.notifications

import kotlinx.coroutines.flow.FlowCollector

internal class NotificationsLoadMoreCollector(
    private val model: NotificationsViewModel,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        // The pair is (totalCount, lastVisibleItemIndex). With 20 items, index 15 or later calls
        // loadMore on every such emission.
        val (totalCount, lastVisibleItemIndex) = value
        // Request the next page once the last visible item is within five of the end.
        if (totalCount > 0 && lastVisibleItemIndex >= totalCount - 5) {
            model.loadMore()
        }
    }
}
