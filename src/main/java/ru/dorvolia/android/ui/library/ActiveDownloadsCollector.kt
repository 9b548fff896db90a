package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.android.data.reading.ReaderDownloadState

class ActiveDownloadsCollector<T>(private val downstream: FlowCollector<Set<Long>>) : FlowCollector<Map<Long, ReaderDownloadState>> {
    override suspend fun emit(value: Map<Long, ReaderDownloadState>) {
        // Keys of the downloads that are still active
        val active = value.filterValues { it.active }.keys.toSet()
        // An empty or fully inactive map emits an empty set; every map emits once.
        downstream.emit(active)
    }
}
