/*
 * Draws a rounded, clickable card for one HomeItem. The top is a cover of computed height with
 * overlays stacked on it, and below it is a text column with a label, the title and an optional
 * author. BoxWithConstraints supplies the available width, and MediaCardLayout turns that width
 * and the compact flag into the cover height, insets, text styles and line limits. The compact
 * flag turns off body scrolling, hides the label and the mixed-type marker, moves the usage badge
 * to the top-left corner and fixes the title's height; mixed only changes the marker and the cover
 * placeholder.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.components.ForeignAgentBadge
import ru.dorvolia.android.ui.components.MediaUsageBadge
import ru.dorvolia.android.ui.components.cardMediaUsage
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Passing null for onAction hides the quick-actions bar and lets the foreign-agent badge sit close
 * to the bottom edge.
 */
@Composable
fun MediaArtworkCard(
    item: HomeItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onAction: ((HomeContentAction) -> Unit)? = null,
    mixed: Boolean = false,
    compact: Boolean = false
) {
    val usage = cardMediaUsage(item)
    // In non-compact cards the subtitle is kept as it is. In compact cards it is dropped for the
    // "author" and "fond" sections; for example, compact = true with section "author" gives null,
    // and the author line is not drawn.
    val cardAuthor = item.subtitle?.takeIf {
        !compact || (item.section != "author" && item.section != "fond")
    }
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(19.dp))
            .background(DorvoliaColors.surface)
    ) {
        // This has to run inside BoxWithConstraints, because maxWidth is only available there; the
        // cover height comes from the item, that width and compact.
        val corner = MediaCardLayout.coverHeight(item, maxWidth, compact)
        // Compact cards do not scroll their body
        val cardBodyScroll = if (compact) {
            Modifier
        } else {
            // rememberScrollState keeps the scroll position across recompositions of a non-compact
            // card.
            Modifier.verticalScroll(rememberScrollState())
        }
        // The clickable sits on the whole column, so taps on both the cover and the text reach
        // onClick.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(cardBodyScroll)
                .clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The tag includes the item id, so UI tests can find the cover of one specific item.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(corner)
                    .testTag("media-cover:${item.id}"),
                contentAlignment = Alignment.TopStart
            ) {
                // Radius is 0 because the outer clip already rounds the card. Images are fitted
                // only for the "blog" and "bible" sections, and the emblem placeholder is used for
                // mixed cards or the "media" section.
                HomeCover(
                    item = item,
                    modifier = Modifier.fillMaxSize(),
                    radius = 0,
                    fitImage = item.section in setOf("blog", "bible"),
                    emblemPlaceholder = mixed || item.section == "media"
                )
                // The type marker appears only on non-compact mixed cards that have no usage
                // badge, so a card shows one of the two, or neither.
                if (!compact && mixed && usage == null) {
                    val marker = mixedTypeMarker(item)
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(6.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(DorvoliaColors.surface.copy(alpha = 0.94f))
                            .padding(horizontal = 6.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The icon has no content description because the label text next to it
                        // already names the type.
                        Icon(
                            marker.icon,
                            contentDescription = null,
                            modifier = Modifier.size(10.dp),
                            tint = marker.color
                        )
                        Text(
                            marker.label,
                            color = marker.color,
                            fontSize = 9.sp,
                            lineHeight = 11.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
                // The quick actions are pinned to the bottom of the cover. The 52.dp bottom
                // padding on the foreign-agent badge keeps it above this bar.
                if (onAction != null) {
                    Box(modifier = Modifier.align(Alignment.BottomCenter)) {
                        MediaCardQuickActions(item, onAction)
                    }
                }
                if (usage != null) {
                    // In compact mode the marker is never drawn, which frees the top-left corner
                    // for the badge; otherwise the badge goes top-right.
                    MediaUsageBadge(
                        usage = usage,
                        modifier = Modifier
                            .align(if (compact) Alignment.TopStart else Alignment.TopEnd)
                            .padding(7.dp)
                    )
                }
                // Leave room for the quick actions bar when it is shown
                ForeignAgentBadge(
                    notice = item.foreignAgentNotice,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(
                            start = 7.dp,
                            end = 7.dp,
                            bottom = if (onAction != null) 52.dp else 7.dp
                        )
                )
            }
            // Inset and line spacing change with compact, so compact and full cards keep different
            // text density.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(MediaCardLayout.inset(compact)),
                verticalArrangement = Arrangement.spacedBy(MediaCardLayout.textGap),
                horizontalAlignment = Alignment.Start
            ) {
                // When a non-compact item has no badge, the fixed fallback label is shown instead.
                if (!compact) {
                    Text(
                        item.badge ?: "Медиатека",
                        style = MediaCardLayout.badge,
                        color = DorvoliaColors.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // In compact mode minLines equals maxLines, so a title always takes exactly
                // titleLines(true) lines of height whatever its length. Non-compact titles shrink
                // to their own length.
                Text(
                    item.title,
                    style = MediaCardLayout.titleStyle(compact),
                    color = DorvoliaColors.ink,
                    maxLines = MediaCardLayout.titleLines(compact),
                    minLines = if (compact) MediaCardLayout.titleLines(true) else 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank subtitle counts as missing, so an empty Text does not add an extra
                // textGap.
                val author = cardAuthor?.takeIf { it.isNotBlank() }
                if (author != null) {
                    Text(
                        author,
                        style = MediaCardLayout.authorStyle(compact),
                        color = DorvoliaColors.muted,
                        maxLines = MediaCardLayout.authorLines(compact),
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
