/*
 * Draws media catalog rails with home-screen parts: a heading row with a title, an optional close
 * button and a "Все" button, and grid rows of cards. Catalog cards become home items for
 * MediaCardRow and HomeGridCard. Each item is then mapped back to its card by the "media:" id key,
 * so clicks and actions report the catalog card. preview caps a rail at two rows: 3 columns give 6
 * cards, and 0 columns still give 2.
 */
package ru.dorvolia.android.ui.media

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.media.MediaCatalogCard
import ru.dorvolia.android.data.media.MediaCatalogRail
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeGridCard
import ru.dorvolia.android.ui.home.HomeLayout
import ru.dorvolia.android.ui.home.MediaCardRow
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

// At most two rows of the given column count.
internal fun MediaCatalogRail.preview(columns: Int): List<MediaCatalogCard> =
    items.take(columns.coerceAtLeast(1) * 2)

/**
 * Heading for one rail, where both the title and the trailing button call onOpen.
 */
@Composable
internal fun MediaOverviewHeading(
    rail: MediaCatalogRail,
    side: Dp,
    onClear: (() -> Unit)? = null,
    onOpen: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = side)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title the row's free width, which pushes the buttons to the end.
        Text(
            rail.title,
            Modifier.weight(1f).clickable(onClick = onOpen),
            color = DorvoliaColors.ink,
            fontSize = 21.sp,
            fontFamily = dorvoliaSerif,
            lineHeight = 27.sp,
        )
        // The close button is composed only when onClear is supplied, so the default null leaves
        // just the title and "Все".
        if (onClear != null) IconButton(onClick = onClear) { Icon(Icons.Outlined.Close, "Закрыть") }
        TextButton(onClick = onOpen) { Text("Все") }
    }
}

@Composable
internal fun MediaGridRow(
    cards: List<MediaCatalogCard>,
    layout: HomeLayout,
    onWork: (Long) -> Unit,
    onAction: (MediaCatalogCard, HomeContentAction) -> Unit,
) {
    val fontScale = LocalDensity.current.fontScale
    // Keyed the same way as the ids of the home items built from the cards.
    val byId = cards.associateBy { "media:${it.id}" }
    // If card ids repeat, associateBy keeps the last card, so every matching tile shows that one.
    // An item id without a matching card makes getValue throw.
    MediaCardRow(
        cards.map(MediaCatalogCard::homeItem),
        layout.mediaGridColumns,
        layout.gridCardHeight(fontScale),
    ) { item, modifier ->
        val card = byId.getValue(item.id)
        // Wraps the callbacks so the tile needs no id and actions arrive with their card.
        MediaCatalogTile(card, modifier, { onWork(card.id) }) { action -> onAction(card, action) }
    }
}

/**
 * Renders a catalog card through the home grid card by converting it again with homeItem.
 */
@Composable
private fun MediaCatalogTile(
    card: MediaCatalogCard,
    modifier: Modifier,
    onWork: () -> Unit,
    onAction: (HomeContentAction) -> Unit,
) = HomeGridCard(
    card.homeItem(),
    modifier,
    onContentAction = onAction,
    onClick = onWork,
)
