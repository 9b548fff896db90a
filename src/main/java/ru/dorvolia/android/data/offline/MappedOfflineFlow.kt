/*
 * Maps each export list from the source into public downloads through the store, emitting one
 * mapped list per upstream emission, only while collected.
 */
package ru.dorvolia.android.data.offline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedOfflineFlow(
    private val source: Flow<List<PublicBookExport>>,
    private val store: OfflineStore,
) : Flow<List<PublicBookDownload>> {
    override suspend fun collect(collector: FlowCollector<List<PublicBookDownload>>) {
        source.collect { exports ->
            collector.emit(store.toPublicDownloads(exports))
        }
    }
}
