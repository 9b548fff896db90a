/*
 * Renders a horizontal rail of library cards for any entry type by mapping each entry to a
 * HomeItem through model and drawing it as either an article card or a grid card of fixed height.
 * Each card requests artwork when its item has no image, may carry a remove button in its
 * top-right corner, and is followed by a caller-supplied footer. Callbacks receive the original
 * entry rather than the HomeItem, so callers keep working with their own type.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.R
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.PublicationTextPosition
import ru.dorvolia.android.ui.home.HomeArticleCard
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeGridCard
import ru.dorvolia.android.ui.home.HomeRail
import ru.dorvolia.android.ui.home.compactMediaCardHeight
import ru.dorvolia.android.ui.home.mediaCardContentHeight

@Composable
internal fun <T : Any> MineCardRail(
    entries: List<T>,
    inset: Dp,
    cardWidth: Dp,
    railKey: String,
    key: (T) -> Any,
    model: (T) -> HomeItem,
    onOpen: (T) -> Unit,
    onAction: (T, HomeContentAction) -> Unit,
    compact: Boolean = false,
    showDescription: Boolean = true,
    onNeedArtwork: (Long) -> Unit = {},
    articleStyle: Boolean = false,
    showArticleSaveActions: Boolean = true,
    onRemove: ((T) -> Unit)? = null,
    footer: @Composable (T) -> Unit = {},
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Compact media cards share one height, computed once per width, density and measurer, so
    // every card in the rail lines up. In every other case mediaHeight is null and each item is
    // measured separately below.
    val mediaHeight = if (compact && !articleStyle) remember(density, cardWidth, textMeasurer) { compactMediaCardHeight(cardWidth, textMeasurer, density, false) } else null
    HomeRail(entries, inset, railKey, key, null, false) { item ->
        val homeItem = model(item)
        // Request artwork for items that have no image yet.
        LaunchedEffect(homeItem.workId, homeItem.imageUrl) {
            // The effect is keyed on workId and imageUrl, so it runs again when either changes. An
            // item with a blank image but no workId requests nothing.
            if (homeItem.imageUrl.isNullOrBlank()) homeItem.workId?.let(onNeedArtwork)
        }
        // Article cards are 0.72 of the card width tall; for example, a 200.dp card is 144.dp
        // tall. Otherwise the shared compact height is used if present, or else a height measured
        // and remembered for this HomeItem.
        val height = if (articleStyle) cardWidth * 0.72f else mediaHeight ?: remember(homeItem, cardWidth, density, textMeasurer) {
            mediaCardContentHeight(homeItem, cardWidth, textMeasurer, density)
        }
        Column(modifier = Modifier.width(cardWidth)) {
            Box(modifier = Modifier.fillMaxWidth()) {
                if (articleStyle) {
                    // The article card always gets a copy of the item with its text at the bottom,
                    // and it is always marked as saved.
                    HomeArticleCard(
                        item = homeItem.copy(publicationTextPosition = PublicationTextPosition.BOTTOM),
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(height)
                            .testTag("mine-card:${homeItem.id}"),
                        saved = true,
                        showSaveAction = showArticleSaveActions,
                        onOpen = { onOpen(item) },
                    )
                } else {
                    // The cover is 0.5625 of the card width; for example, a 320.dp card has a
                    // 180.dp cover.
                    HomeGridCard(
                        item = homeItem,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(height)
                            .testTag("mine-card:${homeItem.id}"),
                        coverHeight = cardWidth * 0.5625f,
                        onContentAction = { onAction(item, it) },
                        showDescription = showDescription,
                        compact = compact,
                        onClick = { onOpen(item) },
                    )
                }
                // The button is placed after the card in the same Box, so it is drawn on top of
                // the card. It appears only when onRemove is supplied.
                onRemove?.let { MineRemoveAction(Modifier.align(Alignment.TopEnd)) { it(item) } }
            }
            footer(item)
        }
    }
}

@Composable
internal fun MineRemoveAction(modifier: Modifier = Modifier, onRemove: () -> Unit) {
    // The button has a fixed size of 48.dp whatever the modifier passed in.
    IconButton(onRemove, modifier.size(48.dp)) { Icon(Icons.Outlined.MoreVert, stringResource(R.string.library_remove)) }
}
