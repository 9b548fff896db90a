package ru.dorvolia.android.data.offline

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.withContext
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkBookFormat
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.player.PlaybackTrack

class OfflineStore(context: Context, internal val dao: OfflineDao) {
    private val app = context.applicationContext
    private val lock = Any()
    /**
     * Replays the latest signal and is seeded with one, so a new collector gets a change notice at
     * once without waiting for a write.
     */
    private val mutableChanges = MutableSharedFlow<Unit>(replay = 1).apply { tryEmit(Unit) }

    suspend fun enqueue(page: WorkPage, asset: OfflineAsset): Boolean {
        val added = enqueueChecked(page, asset, null)
        // Cover downloads are queued silently and don't count as a user download in analytics.
        if (added && asset.kind != "cover") downloadEvent(AnalyticsEvent.DOWNLOAD_QUEUE, page.id, 1)
        return added
    }

    suspend fun acknowledgePublicDownload(key: String): Boolean = withContext(Dispatchers.IO) {
        synchronized(lock) {
            dao.reportedExport(key)
            mutableChanges.tryEmit(Unit)
        }
    }

    suspend fun resumePublicDownloads() {
        withContext(Dispatchers.IO) {
            synchronized(lock) {
                // The worker is scheduled only while exports are still pending.
                if (dao.pendingExports().isNotEmpty()) PublicBookExportWorker.enqueue(app)
            }
        }
    }

    internal suspend fun importLegacyAudio(
        page: WorkPage,
        track: PlaybackTrack,
        bytes: Long,
        copy: suspend (File) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        val asset = OfflineAsset.track(track) ?: return@withContext false
        val target = File(app.filesDir, asset.key)
        copy(target)
        // A partial copy is discarded rather than kept as a broken download.
        if (target.length() != bytes) {
            target.delete()
            return@withContext false
        }
        enqueueChecked(page, asset, null)
    }

    // pump: whether the download service is started once the asset is queued;
    // snapshot: an optional state token stored with the queued entry.
    private suspend fun enqueueChecked(
        page: WorkPage,
        asset: OfflineAsset,
        ticket: OfflineBatchTicket?,
        pump: Boolean = true,
        snapshot: String? = null,
    ): Boolean = withContext(Dispatchers.IO) {
        val added = synchronized(lock) {
            val queued = dao.enqueue(page.id, asset, ticket, snapshot)
            // Collectors are notified only when a row was actually inserted; a duplicate leaves
            // the flow quiet.
            if (queued) mutableChanges.tryEmit(Unit)
            queued
        }
        // The service is started outside the lock, and only for a newly queued asset, so
        // duplicates don't restart it.
        if (added && pump) OfflineDownloadService.start(app)
        added
    }

    suspend fun enqueueAll(page: WorkPage, kind: String): Int = withContext(Dispatchers.IO) {
        // Counts only assets newly queued; ones already present add nothing.
        OfflineAsset.all(page, kind).count { asset -> enqueueChecked(page, asset, null) }
    }

    suspend fun enqueueTrack(page: WorkPage, track: PlaybackTrack): Boolean =
        OfflineAsset.track(track)?.let { enqueue(page, it) }?.also { queued ->
            if (queued) OfflineDownloadService.start(app)
            // The cover is queued even when the track was already queued.
            enqueueCover(page)
        } == true

    suspend fun enqueueBook(page: WorkPage, book: WorkBook, format: WorkBookFormat): Boolean =
        OfflineAsset.book(page.id, book, format)?.let { enqueue(page, it) }?.also { queued ->
            if (queued) OfflineDownloadService.start(app)
            enqueueCover(page)
        } == true

}
