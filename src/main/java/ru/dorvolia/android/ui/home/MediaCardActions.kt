/*
 * Decides which watch, listen and read actions a home card offers and draws them as a strip of
 * buttons. mediaCardActions derives the list from the item, cardLabel and cardIcon turn each
 * action into a caption and a vector, and MediaCardQuickActions lays out one button per action and
 * hands each tap back through onAction, leaving what happens next to the caller.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.home.HomeItem

/**
 * The order is fixed as WATCH, LISTEN, READ, and each action appears at most once. Either the flag
 * or a matching type is enough, so an item with hasAudio false but type "lecture" still gets
 * LISTEN. An item that matches none of them yields an empty list.
 */
internal fun mediaCardActions(item: HomeItem): List<HomeContentAction> = buildList {
    if (item.hasVideo || item.type == "video") add(HomeContentAction.WATCH)
    if (item.hasAudio || item.type in setOf("audio", "music", "lecture")) add(HomeContentAction.LISTEN)
    if (item.hasBook || item.type == "book") add(HomeContentAction.READ)
}

internal fun HomeContentAction.cardLabel(): String = when (this) {
    HomeContentAction.LISTEN -> "Слушать"
    HomeContentAction.WATCH -> "Смотреть"
    HomeContentAction.READ -> "Читать"
}

internal fun HomeContentAction.cardIcon(): ImageVector = when (this) {
    HomeContentAction.LISTEN -> Icons.Default.Headphones
    HomeContentAction.WATCH -> Icons.Default.OndemandVideo
    HomeContentAction.READ -> Icons.AutoMirrored.Filled.MenuBook
}

@Composable
internal fun MediaCardQuickActions(
    item: HomeItem,
    onAction: (HomeContentAction) -> Unit,
) {
    val actions = mediaCardActions(item)
    // An item with no actions draws nothing at all, not even the gradient strip.
    if (actions.isEmpty()) return
    // The gradient runs from clear at the top to 64% black at the bottom so the white icons stay
    // readable over the cover. The 18dp top padding gives the fade room before the buttons start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.64f)
                    )
                )
            )
            .padding(start = 5.dp, top = 18.dp, end = 5.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each button takes weight 1, so two actions split the row in halves and three in thirds.
        // Clipping before clickable keeps the press ripple inside the rounded 12dp corners.
        actions.forEach { action ->
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(role = Role.Button) { onAction(action) },
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon has no content description because the caption beneath it already
                    // names the action.
                    Icon(
                        action.cardIcon(),
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = Color.White,
                    )
                    Text(
                        action.cardLabel(),
                        color = Color.White,
                        fontSize = 9.sp,
                        lineHeight = 12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
