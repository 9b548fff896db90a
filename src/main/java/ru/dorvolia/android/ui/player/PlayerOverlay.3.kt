package ru.dorvolia.android.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.components.ForeignAgentWarning
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

// Builds the compact audio player's lazy list: the header row, the artwork, the track
// details, the transport controls, the queue heading and the queue items.
private fun LazyListScope.compactAudioPlayerContent(
    state: PlaybackUiState,
    onCollapse: () -> Unit,
    track: PlaybackTrack,
    controller: PlaybackController,
) {
    item(key = "top") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onCollapse) {
                Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Свернуть")
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (track.isVideo) "СМОТРЕТЬ" else "СЛУШАТЬ",
                    color = DorvoliaColors.muted,
                    fontSize = 10.sp,
                    letterSpacing = 1.2.sp,
                )
                Text(
                    track.workTitle,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            PlayerFavorites(track = track)
            // Closing stops playback through the controller. Collapsing only calls onCollapse and
            // leaves playback running.
            IconButton(onClick = controller::stop) {
                Icon(Icons.Rounded.Close, contentDescription = "Закрыть")
            }
        }
    }

    item(key = "art") {
        SwipeArtwork(
            track = track,
            state = state,
            controller = controller,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 38.dp)
                .aspectRatio(1f),
        )
    }

    item(key = "details") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                track.title,
                color = DorvoliaColors.ink,
                fontSize = 25.sp,
                fontFamily = dorvoliaSerif,
                lineHeight = 30.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // If there is no artist, the work title is shown instead, so this line is never blank.
            Text(track.artist ?: track.workTitle, color = DorvoliaColors.muted, fontSize = 13.sp)
            ForeignAgentWarning(track.foreignAgentNotice)
        }
    }

    item(key = "transport") {
        PlayerTransport(state = state, controller = controller)
    }

    item(key = "queue-title") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Далее в очереди", color = DorvoliaColors.ink, style = MaterialTheme.typography.titleLarge)
            // The count covers every entry in state.tracks, which is the same list rendered below.
            Text("${state.tracks.size} файлов", color = DorvoliaColors.muted, fontSize = 12.sp)
        }
    }

    // Each queued id becomes a lazy-list key, so ids must be unique within the queue and must not
    // match the fixed keys "top", "art", "details", "transport", "queue-title" or "bottom".
    // Compose rejects duplicate keys.
    itemsIndexed(state.tracks, key = { _, queued -> queued.id }) { index, queued ->
        QueueRow(index = index, track = queued, state = state, controller = controller)
    }

    item(key = "bottom") {
        // Leaves room under the last queue row so it does not sit at the screen edge.
        Spacer(Modifier.height(28.dp))
    }
}
