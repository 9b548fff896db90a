/*
 * Queues a page's video or audio tracks for offline download as one cancellable batch. Under the
 * store lock a batch ticket is taken, the page snapshot is written once on the IO dispatcher and
 * shared by every enqueueChecked call, and the ticket is rechecked before each asset and the
 * cover. The finally block ends the ticket and prunes the work document even under cancellation.
 */
package ru.dorvolia.android.data.offline

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.android.data.work.WorkPage

internal suspend fun OfflineStore.enqueueAll(kind: String, page: WorkPage): Int {
    // Any kind other than "video" reads the audio tracks.
    val assets = (if (kind == "video") page.video?.tracks else page.audio?.tracks).orEmpty()
        .mapNotNull { OfflineAsset.track(it) }
    // With no mappable track, this returns 0 before any ticket or snapshot exists.
    if (assets.isEmpty()) return 0
    val ticket = synchronized(lock) { batches.begin(page.id, kind) }
    var added = 0
    try {
        val snapshot = withContext(Dispatchers.IO) {
            synchronized(lock) { documents.write(page.id.toString(), page.snapshot) }
        }
        for (asset in assets) {
            if (synchronized(lock) { !batches.valid(ticket) }) throw CancellationException("Пачка отменена пользователем")
            // Only the first three newly queued assets pump the queue right away.
            if (enqueueChecked(page, asset, ticket, added < 3, snapshot) && ++added == 1) {
                OfflineDownloadService.start(app)
            }
        }
        if (synchronized(lock) { batches.valid(ticket) }) enqueueCover(page, ticket, snapshot)
        if (synchronized(lock) { !batches.valid(ticket) }) throw CancellationException("Пачка отменена пользователем")
        pumpQueue()
        downloadEvent(AnalyticsEvent.DOWNLOAD_QUEUE, page.id, added)
        return added
    } finally {
        withContext(NonCancellable + Dispatchers.IO) {
            synchronized(lock) {
                batches.end(ticket)
                pruneWorkDocument(page.id)
            }
        }
    }
}
