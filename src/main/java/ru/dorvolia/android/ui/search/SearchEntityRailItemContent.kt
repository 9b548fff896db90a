/*
 * Draws one pill-shaped, clickable rail card for the suggestion at a given index of a fixed list.
 * The index must be within the list, because the item is read directly by index. The card places a
 * circular thumbnail area beside a text column. In the thumbnail area, the icon sits underneath an
 * image that is drawn only when a thumbnail URL is present. The text column holds the title, an
 * optional author label and the foreign agent badge. A tap passes that same suggestion to the open
 * callback.
 */
package ru.dorvolia.android.ui.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.dorvolia.android.data.search.SearchSuggestion
import ru.dorvolia.android.ui.components.ForeignAgentBadge
import ru.dorvolia.android.ui.theme.DorvoliaColors

class SearchEntityRailItemContent(
    private val items: List<SearchSuggestion>,
    private val onOpen: (SearchSuggestion) -> Unit,
    private val icon: ImageVector,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val suggestion = items[index]
        // RoundedCornerShape(50) means 50 percent corners, so both ends of the card are fully
        // round. The clip comes before background and clickable, so the fill and the touch ripple
        // stay inside that shape.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .background(DorvoliaColors.surface)
                .heightIn(min = 88.dp)
                .clickable { onOpen(suggestion) }
                .padding(start = 8.dp, top = 10.dp, end = 20.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 68 dp circle, which stays at that size whether or not an image loads.
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(CircleShape)
                    .background(DorvoliaColors.softSurface),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is drawn first as a placeholder. A later AsyncImage fills the whole
                // circle on top of it, so the icon shows only where no image has been drawn.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    tint = DorvoliaColors.muted,
                    modifier = Modifier.size(38.dp),
                )
                val thumbUrl = suggestion.thumbUrl
                // Null, empty or whitespace-only URLs skip the image request entirely, leaving
                // just the icon.
                if (!thumbUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = suggestion.thumbUrl,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Column(
                modifier = Modifier.widthIn(max = 280.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // Titles longer than two lines end with an ellipsis. The column's 280 dp maximum
                // width decides where the lines wrap.
                Text(
                    text = suggestion.title,
                    color = DorvoliaColors.ink,
                    fontSize = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the exact type string blog_author gets this label; every other type shows
                // just the title and badge.
                if (suggestion.type == "blog_author") {
                    Text(
                        text = "Автор блога",
                        color = DorvoliaColors.muted,
                        fontSize = 12.sp,
                    )
                }
                // The badge is called for every card, with the suggestion's notice passed as is.
                ForeignAgentBadge(suggestion.foreignAgentNotice)
            }
        }
    }
}
