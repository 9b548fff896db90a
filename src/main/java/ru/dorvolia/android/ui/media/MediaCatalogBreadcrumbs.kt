/*
 * Draws a wrapping breadcrumb trail for a media catalog: a fixed media crumb, a catalog crumb,
 * then one crumb per path entry, each after an arrow separator. Exactly one crumb is marked
 * current: the catalog crumb when the path is empty, otherwise the last path entry. The current
 * crumb gets no click handler and is drawn in a darker, heavier style.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.media.MediaCategoryPathItem
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun MediaCatalogBreadcrumbs(
    path: List<MediaCategoryPathItem>,
    onMedia: () -> Unit,
    onCatalog: () -> Unit,
    onCategory: (MediaCategoryPathItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier
            .fillMaxWidth()
            .testTag("catalog-breadcrumbs"),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        // The media crumb is passed current = false, so it stays clickable at every depth.
        MediaBreadcrumb("Медиатека", "media", current = false, onClick = onMedia)
        Row(verticalAlignment = Alignment.CenterVertically) {
            MediaBreadcrumbSeparator()
            // For example, with a two-entry path this crumb stays clickable and the entry at index
            // 1 becomes current.
            MediaBreadcrumb("Каталог", "catalog", current = path.isEmpty(), onClick = onCatalog)
        }
        // Each separator shares a Row with its crumb, so FlowRow wraps them as one unit and an
        // arrow never sits alone at the end of a line.
        path.forEachIndexed { index, item ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                MediaBreadcrumbSeparator()
                // Keyed on both onCategory and item, so the click lambda is rebuilt only when
                // either one changes.
                val onClick = remember(onCategory, item) { { onCategory(item) } }
                // The test tag key comes from the item id, giving tags such as "catalog-crumb:7".
                MediaBreadcrumb(
                    title = item.title,
                    key = item.id.toString(),
                    current = index == path.lastIndex,
                    onClick = onClick,
                )
            }
        }
    }
}

@Composable
private fun MediaBreadcrumb(
    title: String,
    key: String,
    current: Boolean,
    onClick: () -> Unit,
) {
    // Vertical padding of 14dp on each side plus a 20sp line height makes 48dp, which matches the
    // heightIn minimum for the touch target.
    Text(
        text = title,
        modifier = Modifier
            .widthIn(max = 240.dp)
            .heightIn(min = 48.dp)
            .testTag("catalog-crumb:$key")
            .then(
                // The current crumb is not clickable
                if (current) {
                    Modifier
                } else {
                    Modifier.clickable(
                        role = Role.Button,
                        onClickLabel = "Перейти: $title",
                        onClick = onClick,
                    )
                },
            )
            .padding(horizontal = 4.dp, vertical = 14.dp),
        color = if (current) DorvoliaColors.ink else DorvoliaColors.goldInk,
        fontSize = 13.sp,
        fontWeight = if (current) FontWeight.SemiBold else FontWeight.Medium,
        lineHeight = 20.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun MediaBreadcrumbSeparator() {
    // The 48dp height matches the crumb's minimum height, so the 14dp arrow centres vertically
    // beside the text.
    Box(
        modifier = Modifier.height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = DorvoliaColors.muted,
        )
    }
}
