/*
 * Does nothing unless visibility is active. Otherwise it asks position sync to run soon every 65
 * seconds, while a second loop rereads downloads when needed, until the caller is cancelled.
 */
package ru.dorvolia.android.ui.library

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.offline.OfflineStatus

internal class VisibilityWatcher(private val model: MineViewModel) : suspend (MineViewModel.Visibility) -> Unit {
    override suspend fun invoke(visibility: MineViewModel.Visibility) {
        if (!visibility.active) return
        coroutineScope {
            launch {
                while (isActive) {
                    model.app.positionSync.requestSoon()
                    delay(65_000)
                }
            }
            var revision = -1L
            while (isActive) {
                if (model.mutable.value.downloadsLoading || visibility.downloads || revision != model.downloadRevision) {
                    // Captured before the read, so a bump that lands during the read triggers
                    // another read on the next pass.
                    val current = model.downloadRevision
                    model.readDownloads()
                    revision = current
                }
                // Poll more often while something is queued, running or paused
                val preciseActive = visibility.downloads && model.mutable.value.downloaded.any { it.visibleEntries.any { entry -> entry.status in setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED) } }
                // Polls every second while downloads are hidden or have queued, running or paused
                // entries, and otherwise every five seconds.
                delay(if (preciseActive || !visibility.downloads) 1_000 else 5_000)
            }
        }
    }
}
