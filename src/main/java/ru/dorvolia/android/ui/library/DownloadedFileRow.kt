/*
 * Renders one offline download as a row: a text column with title, status line, byte count and an
 * optional progress bar, followed by action buttons. Everything shown is derived from the passed
 * OfflineEntry's status and byte counters, so the row keeps no state of its own and reports taps
 * only through the three callbacks. READY entries open when the text or the open button is tapped,
 * and FAILED entries offer a retry button. The close button is always present: it is labelled as
 * cancel while the entry is queued, running or paused, and as delete otherwise.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlin.ranges.coerceIn

import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.offline.OfflineStatus
import ru.dorvolia.android.data.offline.formatDownloadBytes
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun DownloadedFileRow(
    entry: OfflineEntry,
    onOpenFile: () -> Unit,
    onRetry: () -> Unit,
    onRemove: () -> Unit,
) {
    // Queued, running and paused entries count as in flight; this flag decides whether a progress
    // bar is drawn and which description the close button gets.
    val isInFlight = entry.status in setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED)
    Row(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(13.dp))
            .background(DorvoliaColors.background)
            .padding(start = 12.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = androidx.compose.ui.Modifier
                .weight(1f)
                .clickable(enabled = entry.status == OfflineStatus.READY, onClick = onOpenFile),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                entry.title,
                color = DorvoliaColors.ink,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            Text(
                text = when (entry.status) {
                    // Falls back to the entry kind when format is null; for example, format "pdf"
                    // shows as PDF.
                    OfflineStatus.READY -> "Скачано · ${entry.format?.uppercase() ?: entry.kind}"
                    OfflineStatus.QUEUED -> "В очереди загрузок"
                    // The percentage is computed only when the total is positive, so a zero or
                    // unknown total never reaches the division; for example, 512 of 2048 bytes
                    // shows 25%.
                    OfflineStatus.RUNNING -> if (entry.totalBytes > 0) "Загружается · ${entry.downloadedBytes * 100 / entry.totalBytes}%" else "Загружается"
                    // A message on the entry replaces the default waiting text.
                    OfflineStatus.PAUSED -> entry.message ?: "Ожидает сеть · загрузка приостановлена"
                    OfflineStatus.FAILED -> (entry.message ?: "Не удалось скачать") + " · повторить"
                },
                color = DorvoliaColors.muted,
                fontSize = 10.sp,
            )
            Text(
                formatDownloadBytes(entry.downloadedBytes),
                color = DorvoliaColors.ink,
                fontSize = 10.sp,
            )
            if (isInFlight) {
                if (entry.totalBytes > 0) {
                    // Draws a determinate bar when the total is known; the ratio is clamped, so a
                    // count above the total, such as 3000 of 2000 bytes, still draws a full bar
                    // instead of overflowing.
                    LinearProgressIndicator(
                        progress = {
                            (entry.downloadedBytes.toFloat() / entry.totalBytes).coerceIn(0f, 1f)
                        },
                        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    )
                } else {
                    // Without a known total, the bar runs indeterminate instead.
                    LinearProgressIndicator(modifier = androidx.compose.ui.Modifier.fillMaxWidth())
                }
            }
        }

        // Only READY and FAILED entries get an extra action; queued, running and paused entries
        // show just the close button.
        when (entry.status) {
            OfflineStatus.READY -> {
                IconButton(onClick = onOpenFile) {
                    Icon(
                        if (entry.kind == "book") Icons.Default.DownloadDone else Icons.Default.PlayArrow,
                        contentDescription = "Открыть файл",
                        tint = DorvoliaColors.ink,
                    )
                }
            }
            OfflineStatus.FAILED -> {
                IconButton(onClick = onRetry) {
                    Icon(Icons.Default.Replay, contentDescription = "Повторить", tint = DorvoliaColors.ink)
                }
            }
            else -> Unit
        }
        // Shown in every state; the same onRemove callback serves both cancelling a download and
        // deleting a finished file.
        IconButton(onClick = onRemove) {
            Icon(
                Icons.Default.Close,
                contentDescription = if (isInFlight) "Отменить загрузку" else "Удалить файл",
                modifier = androidx.compose.ui.Modifier.size(18.dp),
                tint = DorvoliaColors.muted,
            )
        }
    }
}
