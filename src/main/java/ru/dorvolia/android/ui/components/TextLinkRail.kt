/*
 * A horizontally scrolling rail of tappable text labels, one per item. The item whose key equals
 * selectedKey is drawn in gold ink and bold. The list state is remembered across recompositions,
 * and a launched effect scrolls the rail to the selected item whenever selectedKey or items
 * change. Each label is an outlined or plain text button, tagged for tests by its key, with an
 * optional icon before the title and an optional leading composable ahead of every item.
 */
package ru.dorvolia.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Keys must be unique within items and must differ from "rail-leading", because LazyRow rejects
 * duplicate item keys.
 */
@Composable
fun <T> TextLinkRail(
    items: List<T>,
    key: (T) -> String,
    title: (T) -> String,
    side: Dp = 0.dp,
    onClick: (T) -> Unit,
    modifier: Modifier = Modifier,
    selectedKey: String? = null,
    icon: ImageVector? = null,
    fontSize: TextUnit = 15.sp,
    outlined: Boolean = false,
    // horizontalPadding is another name callers give side; bold sets every title in bold.
    horizontalPadding: Dp = side,
    bold: Boolean = false,
    leading: (@Composable () -> Unit)? = null
) {
    val state = rememberLazyListState()
    LaunchedEffect(selectedKey, items) {
        // When selectedKey is null or matches no item, indexOfFirst gives -1 and the rail keeps
        // its current scroll.
        val index = items.indexOfFirst { key(it) == selectedKey }
        if (index >= 0) {
            // The leading slot, when present, occupies the first position in the row.
            state.scrollToItem(index + if (leading != null) 1 else 0)
        }
    }

    // The padding insets only the first and last elements, and 16dp separates neighbours.
    LazyRow(
        modifier = modifier,
        state = state,
        contentPadding = PaddingValues(horizontal = horizontalPadding),
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        if (leading != null) item(key = "rail-leading") { leading() }
        items(items.size, key = { key(items[it]) }) { index ->
            val item = items[index]
            // Both button variants share this content, so icon and title render alike. The weight
            // is Bold when an item is selected or bold is set, SemiBold when outlined, and Normal
            // otherwise.
            val content: @Composable RowScope.() -> Unit = {
                if (icon != null) {
                    // The icon has no content description, so it is decorative. It stays gold
                    // whether or not the item is selected.
                    Icon(icon, contentDescription = null, tint = DorvoliaColors.goldInk)
                    Spacer(Modifier.width(5.dp))
                }
                Text(
                    title(item),
                    color = if (key(item) == selectedKey) DorvoliaColors.goldInk else DorvoliaColors.ink,
                    fontSize = fontSize,
                    fontWeight = if (key(item) == selectedKey || bold) FontWeight.Bold else if (outlined) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            // Outlined buttons pad 16dp inside their border. Plain text buttons use zero
            // horizontal padding, so titles sit flush and only the row spacing separates them.
            if (outlined) OutlinedButton(
                onClick = { onClick(item) },
                modifier = Modifier.testTag("text-link:${key(item)}"),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                content = content
            )
            else TextButton(
                onClick = { onClick(item) },
                modifier = Modifier.testTag("text-link:${key(item)}"),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
                content = content
            )
        }
    }
}
