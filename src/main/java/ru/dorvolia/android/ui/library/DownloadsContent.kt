/*
 * Compose screens for downloaded library content: a progress card for one book's full-text
 * download, a rail of download groups, and a bottom sheet listing a group's saved books and
 * offline files. The rail hands layout and keying to MineCardRail and supplies only a per-group
 * footer. None of these functions holds state; every button just forwards the relevant group,
 * entry or book id to a caller-supplied callback. Each progress bar is determinate only when a
 * fraction can be computed, and otherwise spins indeterminately.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.offline.formatDownloadBytes
import ru.dorvolia.android.data.reading.ReaderDownloadState
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Card for a single book's full-text download; `id` appears only in the cancel button's
 * accessibility label.
 */
@Composable
internal fun ReaderQueueRow(
    id: Long,
    state: ReaderDownloadState,
    onCancel: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(DorvoliaColors.surface, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Полный текст книги", color = DorvoliaColors.ink, fontSize = 13.sp)
            Text(
                "${formatDownloadBytes(state.bytes)} получено",
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
            )
            // The fraction is copied into a local so the null check smart-casts and the lambda
            // below captures a fixed non-null value; a null fraction means the total is unknown,
            // so the bar is indeterminate.
            val progress = state.fraction
            if (progress == null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else {
                LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
            }
        }
        IconButton(onClick = onCancel) {
            Icon(Icons.Default.Close, contentDescription = "Отменить загрузку книги $id")
        }
    }
}

@Composable
internal fun DownloadCardRail(
    groups: List<DownloadGroup>,
    inset: Dp,
    cardWidth: Dp,
    railKey: String,
    onOpen: (DownloadGroup) -> Unit,
    onAction: (DownloadGroup, HomeContentAction) -> Unit,
    onFiles: (DownloadGroup) -> Unit,
    onRemove: (DownloadGroup) -> Unit,
    onCancel: (DownloadGroup) -> Unit,
    artwork: Map<Long, String> = emptyMap(),
    onNeedArtwork: (Long) -> Unit = {},
) {
    // Groups are keyed by `workId`, and each card shows the group's item after `withArtwork` is
    // applied with the current artwork map.
    MineCardRail(
        entries = groups,
        inset = inset,
        cardWidth = cardWidth,
        railKey = railKey,
        key = DownloadGroup::workId,
        model = { group -> group.item.withArtwork(artwork) },
        onOpen = onOpen,
        onAction = onAction,
        onNeedArtwork = onNeedArtwork,
        onRemove = onRemove,
        footer = { group ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 8.dp, end = 4.dp),
            ) {
                Text(
                    formatDownloadBytes(group.sizeBytes),
                    color = DorvoliaColors.ink,
                    fontSize = 12.sp,
                )
                // The count adds offline entries and saved books, so 3 entries plus 1 book show "4
                // файлов"; the word does not change with the number.
                Text(
                    "${group.entries.size + group.books.size} файлов",
                    color = DorvoliaColors.muted,
                    fontSize = 10.sp,
                )
                if (group.active) {
                    // Unknown sizes (zero or negative) are clamped to zero so they cannot lower
                    // the sum; the `all` check below still sends such groups to the indeterminate
                    // bar.
                    val total = group.entries.sumOf { it.totalBytes.coerceAtLeast(0L) }
                    // Determinate progress only when every entry reports its size
                    if (total > 0L && group.entries.all { it.totalBytes > 0L }) {
                        // Example: totals 200 and 300 with 50 and 100 downloaded give 150 / 500 =
                        // 0.3; `coerceIn` keeps the value in range if downloaded bytes ever exceed
                        // the reported totals.
                        LinearProgressIndicator(
                            progress = {
                                (group.entries.sumOf { it.downloadedBytes }.toFloat() / total).coerceIn(0f, 1f)
                            },
                            modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
                        )
                    } else {
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 5.dp))
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(
                        onClick = { onFiles(group) },
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("Файлы") }
                }
                // Cancel is offered only while the group is active, as a full-width button under
                // "Файлы".
                if (group.active) {
                    TextButton(
                        onClick = { onCancel(group) },
                        modifier = Modifier.fillMaxWidth(),
                        contentPadding = PaddingValues(0.dp),
                    ) { Text("Отменить") }
                }
            }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DownloadFilesSheet(
    group: DownloadGroup,
    onDismiss: () -> Unit,
    onFile: (OfflineEntry) -> Unit,
    onRetry: (OfflineEntry) -> Unit,
    onRemove: (OfflineEntry) -> Unit,
    onRead: (Long) -> Unit,
    onRemoveBook: (Long) -> Unit,
) {
    // `skipPartiallyExpanded` makes the sheet open straight to full height instead of stopping
    // half-way.
    AppBottomSheet(
        onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = DorvoliaColors.surface,
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        // The height cap of 650dp makes long file lists scroll inside the sheet rather than
        // growing it.
        LazyColumn(
            Modifier.fillMaxWidth().heightIn(max = 650.dp),
            contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item {
                Text(
                    group.item.title,
                    color = DorvoliaColors.ink,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // The "reader:" prefix keeps book keys apart from entry keys in the same LazyColumn,
            // where a duplicate key would throw.
            items(group.books, key = { "reader:${it.bookId}" }) { book ->
                ReaderSavedBookCard(
                    book = book,
                    onOpen = { onRead(book.bookId) },
                    onRemove = { onRemoveBook(book.bookId) },
                )
            }
            // Offline entries come after the saved books, and each row's callbacks pass along that
            // row's own entry.
            items(group.entries, key = { it.key }) { entry ->
                DownloadedFileRow(
                    entry = entry,
                    onOpenFile = { onFile(entry) },
                    onRetry = { onRetry(entry) },
                    onRemove = { onRemove(entry) },
                )
            }
        }
    }
}
