/*
 * Shows a list of home items as one lead card, then the remaining items as a rail of cards of the
 * given width, with taps on either sent to the same callback.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.home.HomeItem

@Composable
fun MediaCollection(
    items: List<HomeItem>,
    inset: Dp,
    cardWidth: Dp,
    onItem: (HomeItem) -> Unit,
) {
    // An empty list draws nothing, and the first item becomes the lead card, padded by the same
    // inset as the rail.
    items.firstOrNull()?.let { lead ->
        Box(
            modifier = Modifier.padding(horizontal = inset),
            contentAlignment = Alignment.TopStart,
        ) {
            MediaLeadCard(lead) { onItem(lead) }
        }
    }
    // A single item shows only the lead card; five items give one lead card and four rail cards.
    if (items.size > 1) {
        Spacer(Modifier.height(5.dp))
        HomeRail(
            items = items.drop(1),
            inset = inset,
            key = HomeItem::id,
        ) { item ->
            MediaShelfCard(
                item = item,
                width = cardWidth,
                onClick = { onItem(item) },
            )
        }
    }
}
