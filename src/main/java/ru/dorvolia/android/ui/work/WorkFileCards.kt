/*
 * Renders one playable track of a work as a Compose card. The card has a tappable header with the
 * track number, title, optional length and a play badge, then an optional listening-progress bar,
 * an optional download-progress line, and a row of action chips. All state arrives through
 * parameters and every tap is handed back through the callbacks. The private chip helper gives
 * favorite, later and download the same look, and dims a chip when it is disabled.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WatchLater
import androidx.compose.material.icons.outlined.WatchLater
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.offline.OfflineStatus
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Only the header row calls onClick; taps on the progress area and on the chips do not start
 * playback.
 */
@Composable
fun WorkTrackRow(index: Int, title: String, duration: Long, onClick: () -> Unit, favorite: Boolean, later: Boolean, onFavorite: () -> Unit, onLater: () -> Unit, download: OfflineEntry?, onDownload: (() -> Unit)?, onShare: (() -> Unit)? = null, position: FilePosition? = null) {
    Column(Modifier.fillMaxWidth().heightIn(min = 80.dp).padding(vertical = 6.dp, horizontal = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth().clickable(onClick = onClick), horizontalArrangement = Arrangement.spacedBy(11.dp), verticalAlignment = Alignment.CenterVertically) {
            // The index is shown one-based, so index 0 shows as 1.
            Box(Modifier.size(26.dp), contentAlignment = Alignment.Center) { Text("${index + 1}", color = DorvoliaColors.goldInk, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            // Duration is split into minutes and zero-padded seconds, so 125 shows as 2:05 and
            // 3725 as 62:05 with no hours field. A duration of zero or less hides the line.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) { Text(title, color = DorvoliaColors.ink, fontSize = 14.sp, fontFamily = dorvoliaSerif, lineHeight = 18.sp, maxLines = 2, overflow = TextOverflow.Ellipsis); if (duration > 0) Text("${duration / 60}:${(duration % 60).toString().padStart(2, '0')}", color = DorvoliaColors.muted, fontSize = 11.sp) }
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).background(DorvoliaColors.gold), contentAlignment = Alignment.Center) { Icon(Icons.Filled.PlayArrow, "Воспроизвести $title", Modifier.size(22.dp), tint = DorvoliaColors.onGold) }
        }
        // The progress block appears once the position counts as started, finished or past zero.
        if (position != null && (position.wasStarted || position.finished || position.time > 0)) {
            // Finished forces a full bar. Otherwise the ratio is clamped to 0..1, so time 30 of
            // 120 gives 0.25. A zero duration gives 0.
            val progress = if (position.finished) 1f else if (position.duration > 0) (position.time.toFloat() / position.duration).coerceIn(0f, 1f) else 0f
            // A zero ratio shows the started label instead of 0%. A tiny nonzero ratio such as
            // 0.004 still shows 0% after truncation.
            Text(if (progress > 0f) "${(progress * 100f).toInt()}%" else "Начато", color = DorvoliaColors.muted, fontSize = 11.sp)
            // A zero gap and an empty stop-indicator lambda draw one plain bar.
            LinearProgressIndicator({ progress }, Modifier.fillMaxWidth().height(3.dp), DorvoliaColors.gold, DorvoliaColors.muted.copy(alpha = .30f), StrokeCap.Butt, 0.dp, {})
        }
        // The download line and bar show only while the entry is queued, running or paused; ready
        // or other statuses hide them.
        if (download != null && download.status in setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED)) { Text("Загрузка · ${percentLabel(download)}", color = DorvoliaColors.muted, fontSize = 10.sp); DownloadFileBar(download) }
        // The download chip appears only when onDownload is given. It is disabled while a download
        // is pending or ready, so it is enabled only with no entry or another status. It shows the
        // done icon only for READY. Share is a plain icon button rather than a chip.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) { WorkTrackAction(if (favorite) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder, if (favorite) "В избранном" else "Избранное", onFavorite); WorkTrackAction(if (later) Icons.Filled.WatchLater else Icons.Outlined.WatchLater, if (later) "Отложено" else "Позже", onLater); if (onDownload != null) WorkTrackAction(if (download?.status == OfflineStatus.READY) Icons.Filled.DownloadDone else Icons.Filled.Download, if (download?.status == OfflineStatus.READY) "Скачано" else "Скачать", onDownload, enabled = download == null || download.status !in setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED, OfflineStatus.READY)); if (onShare != null) { IconButton(onClick = onShare) { Icon(Icons.Filled.Share, "Поделиться", tint = DorvoliaColors.muted) } } }
        HorizontalDivider(color = DorvoliaColors.ink.copy(alpha = .06f))
    }
}
/**
 * A disabled chip ignores clicks and fades only its icon to 55% alpha. The icon has no content
 * description because the text label beside it names the action.
 */
@Composable private fun WorkTrackAction(icon: ImageVector, title: String, onClick: () -> Unit, enabled: Boolean = true) = Row(Modifier.clip(RoundedCornerShape(10.dp)).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 4.dp, vertical = 5.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, Modifier.size(15.dp), tint = if (enabled) DorvoliaColors.muted else DorvoliaColors.muted.copy(alpha = .55f)); Text(title, color = DorvoliaColors.muted, fontSize = 10.sp, maxLines = 1) }
