package ru.dorvolia.android.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
internal fun QueueRow(
    index: Int,
    track: PlaybackTrack,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The outer padding insets the highlight 13dp from the row edges,
    // and clickable after clip keeps the ripple inside the rounded shape.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 13.dp, vertical = 0.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (selected) DorvoliaColors.goldSurface else DorvoliaColors.background,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) DorvoliaColors.gold else DorvoliaColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            // Shows the zero-based index as a one-based number.
            Text(
                (index + 1).toString(), color = if (selected) DorvoliaColors.onGold else DorvoliaColors.muted,
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                track.title,
                color = DorvoliaColors.ink,
                fontSize = 15.sp,
                fontFamily = dorvoliaSerif,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A zero duration hides the line instead of showing "0:00". The value is scaled
            // because formatTime takes milliseconds.
            if (track.durationSeconds > 0L) Text(
                formatTime(track.durationSeconds * 1000L),
                color = DorvoliaColors.muted,
                fontSize = 10.sp,
            )
        }
        PlayerFavorites(track, compact = true)
    }
}

/**
 * Negative input prints as "0:00". Sub-second remainders are dropped, so 1999 ms shows "0:01".
 */
internal fun formatTime(ms: Long): String {
    val total = (ms.coerceAtLeast(0L) / 1000L)
    val minutes = total / 60L
    // The hour field appears only from 60 minutes on. For example, 3725000 ms gives "1:02:05",
    // while 125000 ms gives "2:05".
    if (minutes >= 60L) return "%d:%02d:%02d".format(minutes / 60L, minutes % 60L, total % 60L)
    return "%d:%02d".format(minutes, total % 60L)
}
