/*
 * Builds the home screen's vlog rail by handing the episodes to HomeRail, which gets one card per
 * episode. Each card is a fixed-width clickable column. It holds a 16:9 cover with a cropped
 * image, a centered play badge and an optional duration chip, then the title and an optional date.
 * Tapping anywhere on a card passes that episode to onPlay. The composable keeps no state of its
 * own.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import ru.dorvolia.android.data.home.HomeVlogEpisode
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * width fixes every card's width, while inset goes to HomeRail unchanged.
 */
@Composable
fun HomeVlogRail(
    episodes: List<HomeVlogEpisode>,
    inset: Dp,
    width: Dp,
    onPlay: (HomeVlogEpisode) -> Unit,
) {
    // The key uses the track id, so cards are identified by their track rather than by list
    // position.
    HomeRail(
        items = episodes,
        inset = inset,
        key = { it.track.id },
    ) { episode ->
        Column(
            modifier = Modifier
                .width(width)
                .clip(RoundedCornerShape(19.dp))
                .background(DorvoliaColors.surface)
                .clickable { onPlay(episode) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 16:9 ratio sets the cover height from the card width before any image loads, and
            // softSurface shows through until one is drawn.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(DorvoliaColors.softSurface),
            ) {
                // matchParentSize fits the image to the Box without changing its measured size,
                // and Crop trims covers of other shapes to fill the frame.
                AsyncImage(
                    model = episode.track.cover,
                    contentDescription = episode.track.title,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
                // Padding comes after the clip and background, so the 26 dp icon sits in a 42 dp
                // dark circle (8 + 26 + 8).
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = "Смотреть выпуск",
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(8.dp)
                        .size(26.dp),
                    tint = Color.White,
                )
                // The duration chip appears only when a duration exists, pinned 9 dp in from the
                // bottom-right corner.
                episode.duration?.let { duration ->
                    Text(
                        duration,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(9.dp)
                            .background(Color.Black.copy(alpha = 0.65f), RoundedCornerShape(7.dp))
                            .padding(horizontal = 7.dp, vertical = 4.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // minLines and maxLines are both 3, so every title block is three lines tall,
                // padding short titles and ellipsizing long ones.
                Text(
                    episode.track.title,
                    color = DorvoliaColors.ink,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    minLines = 3,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The spacer sits inside let, so no gap is added when there is no date.
                episode.dateLabel?.let { date ->
                    Spacer(Modifier.height(6.dp))
                    Text(date, color = DorvoliaColors.muted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
