/*
 * Moves a legacy audio file into the offline store as a ready download, returning false when the
 * track yields no asset or its key is already stored. The lock covers the duplicate check and
 * temp-file creation, is released while the caller's copy runs, then is retaken to recheck and
 * write rows; the temp file is deleted on every exit before saved is set.
 */
package ru.dorvolia.android.data.offline

import java.io.File

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.player.PlaybackTrack

internal suspend fun OfflineStore.importLegacyAudio(
    track: PlaybackTrack,
    bytes: Long,
    page: WorkPage,
    copy: suspend (File) -> Unit,
): Boolean {
    val asset = OfflineAsset.track(track) ?: return false
    val target = synchronized(lock) {
        // Returning here happens before the temp file exists, so nothing needs cleanup.
        if (dao.entry(asset.key) != null) return false
        val directory = files.directory()
            ?: error("Хранилище загрузок недоступно.")
        // Keeps a 16 MiB margin: for bytes of 10 MiB, usable space must exceed 26 MiB.
        if (directory.usableSpace <= bytes + 16L * 1024 * 1024)
            error("Недостаточно места для переноса аудио.")
        File.createTempFile("legacy-", ".audio", directory)
    }
    var saved = false
    try {
        copy(target)
        currentCoroutineContext().ensureActive()
        if (bytes <= 0L || target.length() != bytes || files.looksLikeHtml(target))
            error("Прежний файл неполон.")
        synchronized(lock) {
            // Another import may have stored this key during the copy; the finally block then
            // deletes this temp file.
            if (dao.entry(asset.key) != null) return false
            // The work snapshot is written only when no work record exists yet.
            val snapshot = if (dao.work(page.id) == null) {
                documents.write(page.id.toString(), page.snapshot)
            } else {
                null
            }
            database.transaction {
                snapshot?.let {
                    dao.work(
                        OfflineWorkRecord(
                            page.id,
                            it,
                            page.title,
                            page.author,
                            page.cover,
                            System.currentTimeMillis(),
                        ),
                    )
                }
                dao.entry(
                    DownloadRow(
                        key = asset.key,
                        workId = page.id,
                        title = track.title,
                        kind = "audio",
                        fileId = track.fileId,
                        format = null,
                        mime = "audio/*",
                        sourceUrl = asset.url,
                        filename = target.name,
                        downloadId = 0,
                        ready = true,
                        addedAt = System.currentTimeMillis(),
                    ),
                )
            }
        }
        // Set before signalling so the finally block keeps the file.
        saved = true
        mutableChanges.tryEmit(Unit)
        return true
    } finally {
        if (!saved) target.delete()
    }
}
