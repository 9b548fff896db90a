/*
 * Renders one search hit that points at an audio or video file as a tappable card. The hit is
 * converted once into a home item, and that single item feeds both the cover and the collection
 * actions. Tapping the card or its main button calls onPlay, and the secondary text button calls
 * onWork. fileKind only switches the icons and wording between video and audio. The description
 * and author lines appear only when those fields are non-null.
 */
package ru.dorvolia.android.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.search.SearchSuggestion
import ru.dorvolia.android.data.search.resultKey
import ru.dorvolia.android.ui.components.ForeignAgentBadge
import ru.dorvolia.android.ui.home.HomeCover
import ru.dorvolia.android.ui.home.MediaCardCollectionActions
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Карточка найденного файла: обложка произведения со значком-play поверх,
 * контекст файла «Аудиофайл/Видеофайл · произведение/автор», крупный CTA
 * «Слушать файл/Смотреть файл», подпись о плейлисте и вторичное
 * «Выбрать из всего произведения».
 */
@Composable
fun SearchFileCard(
    hit: SearchSuggestion,
    modifier: Modifier = Modifier,
    onPlay: () -> Unit,
    onWork: () -> Unit,
) {
    // Only the exact string "video" selects the video icon and wording; null or any other kind
    // renders as audio.
    val isVideo = hit.fileKind == "video"
    // Converted once per composition so HomeCover and MediaCardCollectionActions work from the
    // same item.
    val item = hit.asHomeItem()
    // Modifier order matters here. Clip comes before background and border so the 19dp rounded
    // shape bounds the fill, the outline and the click ripple. Clickable comes before padding, so
    // the 14dp inset is tappable too. The test tag is derived from resultKey, so each hit gets a
    // distinct tag.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("search-${hit.resultKey}")
            .clip(RoundedCornerShape(19.dp))
            .background(DorvoliaColors.surface)
            .border(1.dp, DorvoliaColors.gold.copy(alpha = 0.65f), RoundedCornerShape(19.dp))
            .clickable(role = Role.Button, onClick = onPlay)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 70 by 86 dp cover slot is clipped with a 12dp radius, matching the radius
            // handed to HomeCover.
            Box(Modifier.size(width = 70.dp, height = 86.dp).clip(RoundedCornerShape(12.dp))) {
                HomeCover(
                    item = item,
                    modifier = Modifier.fillMaxSize(),
                    radius = 12,
                )
                // A decorative play badge sits over the cover's bottom-end corner, so it has no
                // content description. The padding, background, padding chain gives a 4dp margin
                // and then a gold circle, because 50 percent corners make it round. The 5dp inner
                // gap around the 20dp glyph makes that circle 30dp across.
                Icon(
                    imageVector = Icons.Filled.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp)
                        .background(DorvoliaColors.gold, RoundedCornerShape(50))
                        .padding(5.dp)
                        .size(20.dp),
                    tint = DorvoliaColors.onGold,
                )
            }

            // weight(1f) gives the text column whatever width is left after the cover and the 13dp
            // gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The kind label reuses isVideo, so the icon and the text always agree.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (isVideo) Icons.Filled.OndemandVideo else Icons.Filled.Headphones,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = DorvoliaColors.goldInk,
                    )
                    Text(
                        text = if (isVideo) "Видеофайл" else "Аудиофайл",
                        color = DorvoliaColors.goldInk,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Long titles are cut to three lines with an ellipsis rather than pushing the
                // button down.
                Text(
                    text = hit.title,
                    color = DorvoliaColors.ink,
                    fontSize = 19.sp,
                    lineHeight = 23.sp,
                    fontFamily = dorvoliaSerif,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                // The description is shown as the name of the parent work; when it is null the
                // line is skipped entirely.
                hit.description?.let {
                    Text(
                        text = "Из произведения «$it»",
                        color = DorvoliaColors.muted,
                        fontSize = 12.sp,
                        lineHeight = 16.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The author, when present, is shown on a single ellipsized line.
                hit.author?.let {
                    Text(
                        text = it,
                        color = DorvoliaColors.muted,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The notice is passed through unchanged; what is drawn for it is decided inside
                // ForeignAgentBadge.
                ForeignAgentBadge(hit.foreignAgentNotice)
            }
        }

        // The button runs the same onPlay as tapping the card, so both paths start playback
        // identically.
        Button(
            onClick = onPlay,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = DorvoliaColors.gold,
                contentColor = DorvoliaColors.onGold,
            ),
            shape = RoundedCornerShape(12.dp),
        ) {
            Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(21.dp))
            Spacer(Modifier.width(7.dp))
            Text(
                text = if (isVideo) "Смотреть файл" else "Слушать файл",
                fontWeight = FontWeight.SemiBold,
            )
        }
        // This caption is fixed text and does not depend on the hit.
        Text(
            text = "Запустится с плейлистом произведения",
            color = DorvoliaColors.muted,
            fontSize = 11.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) pushes the collection actions to the right edge, and zero horizontal
            // padding lines the label up with the column's start.
            TextButton(
                onClick = onWork,
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 0.dp),
            ) { Text("Выбрать из всего произведения") }
            // The collection actions act on the same converted item as the cover.
            MediaCardCollectionActions(item)
        }
    }
}
