package ru.dorvolia.android.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.components.ForeignAgentWarning
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
private fun WideAudioPlayer(state: PlaybackUiState, controller: PlaybackController, onCollapse: () -> Unit) {
    // With no current track the whole layout is skipped and nothing is drawn.
    val current = state.current ?: return
    Row(
        Modifier.fillMaxSize().background(DorvoliaColors.background).statusBarsPadding().padding(horizontal = 28.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        // Weights 0.95 and 1.05 split the width between the player and the playlist panel, about
        // 47.5% to 52.5%.
        LazyColumn(
            Modifier.weight(.95f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item(key = "controls") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onCollapse) { Icon(Icons.Outlined.KeyboardArrowDown, "Обычная страница", tint = DorvoliaColors.ink) }
                    Text(current.workTitle, Modifier.weight(1f), color = DorvoliaColors.ink, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    PlayerFavorites(current)
                    IconButton(controller::toggleExpanded) { Icon(Icons.Outlined.QueueMusic, "Плейлист", tint = DorvoliaColors.ink) }
                }
            }
            item(key = "cover") { SwipeArtwork(current, state, controller, Modifier.fillMaxWidth().aspectRatio(1.45f)) }
            item(key = "details") {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(current.title, color = DorvoliaColors.ink, fontFamily = dorvoliaSerif, fontSize = 25.sp, lineHeight = 29.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // Falls back to the work title when no artist is set.
                    Text(current.artist ?: current.workTitle, color = DorvoliaColors.muted, fontSize = 13.sp, maxLines = 1)
                    ForeignAgentWarning(current.foreignAgentNotice)
                }
            }
            item(key = "transport") { PlayerTransport(state, controller) }
            // Empty trailing item that only carries the navigation bar inset, so the transport
            // controls can scroll clear of the system bar.
            item(key = "bottom") { Spacer(Modifier.navigationBarsPadding()) }
        }
        Column(
            Modifier.weight(1.05f).fillMaxHeight()
                .clip(RoundedCornerShape(24.dp))
                .background(DorvoliaColors.surface)
                .padding(vertical = 17.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(Modifier.padding(horizontal = 19.dp)) {
                Text("Плейлист", color = DorvoliaColors.ink, fontFamily = dorvoliaSerif, fontSize = 26.sp)
                Text("${state.tracks.size} файлов · ${current.workTitle}", color = DorvoliaColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Track ids serve as item keys, so they must be unique within the list; Compose
                // rejects duplicate keys.
                itemsIndexed(state.tracks, key = { _, track -> track.id }) { index, track ->
                    val selected = state.current?.id == track.id
                    // Only the selected row gets a position; it rescales the player position by
                    // this track's length over the player's duration, e.g. 30000 × 120000 / 60000
                    // = 60000. The positive-duration check prevents dividing by zero.
                    val positionMs = if (selected && state.durationMs > 0) {
                        state.currentPositionMs * track.durationMs / state.durationMs
                    } else null
                    // The click lambda is remembered per option signature and controller, so rows
                    // get the same callback across recompositions while those stay unchanged.
                    TrackRow(index, track, selected, state.isPlaying, positionMs, remember(track.optionSignature(), controller) { { controller.selectTrack(track.id) } })
                }
            }
        }
    }
}
