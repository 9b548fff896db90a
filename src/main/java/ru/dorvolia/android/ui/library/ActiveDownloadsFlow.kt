/*
 * Wraps a stream of download-state maps so that collectors receive, for each map, the set of keys
 * whose state is active.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.dorvolia.android.data.reading.ReaderDownloadState

class ActiveDownloadsFlow(private val sourceFlow: Flow<Map<Long, ReaderDownloadState>>) : Flow<Set<Long>> {
    override suspend fun collect(collector: FlowCollector<Set<Long>>) {
        sourceFlow.collect(ActiveDownloadsCollector<Map<Long, ReaderDownloadState>>(collector))
    }
}
