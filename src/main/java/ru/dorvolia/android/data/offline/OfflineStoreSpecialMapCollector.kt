/*
 * Turns each change signal into a fresh public download list, read from the store on the IO
 * dispatcher and then emitted downstream in the caller's context.
 */
package ru.dorvolia.android.data.offline

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class OfflineStoreSpecialMapCollector<T>(
    private val unsafeFlow: FlowCollector<List<PublicBookDownload>>,
    private val store: OfflineStore
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        val downloads: List<PublicBookDownload> = withContext(Dispatchers.IO) {
            store.publicDownloadList()
        }

        unsafeFlow.emit(downloads)
    }
}
