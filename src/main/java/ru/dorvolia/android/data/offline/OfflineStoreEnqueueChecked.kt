/*
 * Queues a single offline asset under the store lock and returns whether a new download row was
 * written. Assets already queued, running, paused or ready are left alone and yield false.
 * Otherwise an earlier download id above zero is removed from the manager and the old file is
 * deleted before the work record and entry row are saved in one transaction.
 */
package ru.dorvolia.android.data.offline

import ru.dorvolia.android.data.work.WorkPage

internal suspend fun OfflineStore.enqueueChecked(
    page: WorkPage,
    asset: OfflineAsset,
    ticket: OfflineBatchTicket?,
    pump: Boolean,
    documentSnapshot: String?
): Boolean {
    require(page.id > 0 && isDownloadableUrl(asset.url))
    return synchronized(lock) {
        // A cancelled batch returns false before touching storage, and a null ticket skips this
        // check.
        if (ticket != null && !batches.valid(ticket)) return@synchronized false
        files.directory() ?: throw IllegalStateException("Хранилище загрузок сейчас недоступно.")
        val filename = files.safeFilename(asset)
        val current = dao.entry(asset.key)
        if (
            current != null &&
            status(current).status in setOf(
                OfflineStatus.QUEUED, OfflineStatus.RUNNING,
                OfflineStatus.PAUSED, OfflineStatus.READY
            )
        ) return@synchronized false
        current?.downloadId?.takeIf { it > 0 }?.let(manager::remove)
        files.file(filename)?.delete()
        // The page snapshot is written here only when the caller passed none.
        val snapshot = documentSnapshot ?: documents.write(page.id.toString(), page.snapshot)
        database.transaction {
            val now = System.currentTimeMillis()
            dao.work(
                OfflineWorkRecord(
                    page.id, snapshot, page.title, page.author, page.cover, now
                )
            )
            dao.entry(
                DownloadRow(
                    asset.key, page.id, asset.title, asset.kind, asset.fileId, asset.format,
                    asset.mime, asset.url, filename, -1,
                    false, now
                )
            )
        }
        pruneWorkDocument(page.id)
        if (pump) pumpLocked()
        mutableChanges.tryEmit(Unit)
        true
    }
}
