package ru.dorvolia.android.ui.library

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.offline.OfflineStatus

/**
 * Which downloaded content a Mine-offline rail deletes.
 * Lists default to empty, so callers set only the kinds they remove.
 */
internal data class DownloadRemoval(
    val title: String,
    /** Distinct keys of the matching offline entries. */
    val keys: List<String> = emptyList(),
    /** Downloaded book ids for the books rail. */
    val bookIds: List<Long> = emptyList(),
    /** Ids of books with active downloads to cancel for the queue rail. */
    val activeBooks: List<Long> = emptyList(),
    val pendingOnly: Boolean = false,
)

/**
 * Maps the delete gesture on a downloads-section rail into a typed removal. Queue deletes *cancelled*
 * work (waiting/running/paused); the content rails delete entries of the rail's download kind.
 */
internal fun downloadRailRemoval(
    rail: MineRail,
    groups: List<DownloadGroup>,
    activeBooks: Set<Long>,
): DownloadRemoval {
    /**
     * Throws IllegalArgumentException for non-download rails. The queue rail must also carry a
     * kind, though only its status filter is used.
     */
    require(rail.downloadKind != null)
    if (rail == MineRail.DOWNLOAD_QUEUE) {
        val pending = setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED)
        // The queue rail selects by status across every download kind, so finished files of any
        // kind stay out of the removal.
        val cancelled = groups.flatMap { it.entries }.filter { it.status in pending }
        return DownloadRemoval(
            title = "Стереть «${rail.title}»?",
            keys = cancelled.map { it.key }.distinct(),
            activeBooks = activeBooks.toList(),
            pendingOnly = true,
        )
    }
    val entries = groups.flatMap { it.entries }.filter { it.kind == rail.downloadKind }
    return DownloadRemoval(
        title = "Стереть «${rail.title}»?",
        keys = entries.map { it.key }.distinct(),
        bookIds = if (rail == MineRail.DOWNLOAD_BOOKS) {
            // Book ids come from every group's books and are not filtered by kind. A book listed
            // in two groups yields one id.
            groups.flatMap { it.books }.map { it.bookId }.distinct()
        } else {
            emptyList()
        },
        pendingOnly = false,
    )
}

@Composable
internal fun DownloadRemovalDialog(
    request: DownloadRemoval,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) {
                Text(if (busy) "Удаление…" else "Удалить")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Отмена") } },
        title = { Text(request.title) },
        text = {
            Text(
                if (request.pendingOnly) {
                    "Ожидающие и активные загрузки будут отменены. Готовые файлы сохранятся."
                } else {
                    "Выбранные файлы будут удалены с устройства. Избранное, история и место чтения сохранятся."
                },
            )
        },
    )
}
