/*
 * Renders two toggle buttons side by side, each showing one Boolean flag through its icon, tint
 * and Russian label. It holds no state: the caller owns both flags and must flip them in
 * onFavorite and onLater, or a tap changes nothing on screen.
 */
package ru.dorvolia.android.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.WatchLater as WatchLaterFilled
import androidx.compose.material.icons.outlined.WatchLater as WatchLaterOutlined
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * enabled applies to both buttons at once; foreground colours only the labels, while icon tints
 * depend only on each button's own flag.
 */
@Composable
fun SaveForLaterActions(
    favorite: Boolean,
    later: Boolean,
    onFavorite: () -> Unit,
    onLater: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    centered: Boolean = false,
    foreground: Color = DorvoliaColors.ink,
) {
    // FlowRow wraps the second button below the first when width runs out; centered changes only
    // horizontal placement, and spacing stays 8 dp either way.
    FlowRow(
        modifier = modifier,
        horizontalArrangement = if (centered) Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally) else Arrangement.spacedBy(8.dp),
    ) {
        TextButton(
            onClick = onFavorite,
            modifier = Modifier.heightIn(min = 48.dp).testTag("save-favorite").semantics { selected = favorite },
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 2.dp),
        ) {
            Icon(
                imageVector = if (favorite) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (favorite) DorvoliaColors.goldInk else DorvoliaColors.muted,
            )
            Spacer(Modifier.width(5.dp))
            Text(if (favorite) "В избранном" else "В избранное", color = foreground, fontSize = 12.sp)
        }
        TextButton(
            onClick = onLater,
            modifier = Modifier.heightIn(min = 48.dp).testTag("save-later").semantics { selected = later },
            enabled = enabled,
            contentPadding = PaddingValues(horizontal = 2.dp),
        ) {
            Icon(
                imageVector = if (later) Icons.Filled.WatchLaterFilled else Icons.Outlined.WatchLaterOutlined,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = if (later) DorvoliaColors.goldInk else DorvoliaColors.muted,
            )
            Spacer(Modifier.width(5.dp))
            // Label text flips with the flag, so tests should find the button by its fixed tag.
            Text(if (later) "Отложено" else "На потом", color = foreground, fontSize = 12.sp)
        }
    }
}
