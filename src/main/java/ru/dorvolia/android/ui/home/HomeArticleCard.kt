/*
 * Draws the article cards and the rows that hold them for the home screen. HomeArticleCard stacks
 * the picture, a gradient scrim and a text column in one clipped, clickable Box. The scrim
 * direction and the text alignment are both chosen from the same text position, so the dark end of
 * the gradient always lies under the text. HomeArticleRow gives every card and every padding
 * spacer the same weight, so a row with fewer items keeps full-row card widths.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import java.util.Locale
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.home.PublicationTextPosition
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Article card (blog, Bible article, fund news): the picture fills the card under a dark scrim and
 * the text sits where the item's text position says (bottom by default). [showSaveAction] adds the
 * favourite / later buttons; a [saved] card without them shows a saved mark.
 */
@Composable
fun HomeArticleCard(
    item: HomeItem,
    modifier: Modifier = Modifier,
    saved: Boolean = false,
    showSaveAction: Boolean = true,
    onOpen: () -> Unit,
) {
    // A missing position falls back to BOTTOM, so both `when` blocks below always get a value and
    // need no else branch.
    val position = item.publicationTextPosition ?: PublicationTextPosition.BOTTOM
    // Only LEFT and RIGHT text is narrowed to textFraction of the card width, which leaves the
    // other side of the picture uncovered.
    val horizontal = position == PublicationTextPosition.LEFT || position == PublicationTextPosition.RIGHT
    Box(
        modifier = modifier
            .testTag("home-article:${item.id}")
            .clip(RoundedCornerShape(19.dp))
            .background(ArticleCardLayout.backdrop)
            .clickable(onClick = onOpen),
    ) {
        // A null or blank URL draws no image, so the card shows only the backdrop colour under the
        // scrim.
        if (!item.imageUrl.isNullOrBlank()) {
            AsyncImage(
                model = item.imageUrl,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // The list runs from clear to the backdrop at 86% alpha, so the gradient's end colour is
        // the dark one.
        val scrim = listOf(Color.Transparent, ArticleCardLayout.backdrop.copy(alpha = 0.86f))
        Box(
            Modifier
                .matchParentSize()
                .background(
                    when (position) {
                        // Gradients run top to bottom and left to right, so TOP and LEFT reverse
                        // the list to put the dark end on the text side; RIGHT and BOTTOM use it
                        // as is.
                        PublicationTextPosition.TOP -> Brush.verticalGradient(scrim.reversed())
                        PublicationTextPosition.LEFT -> Brush.horizontalGradient(scrim.reversed())
                        PublicationTextPosition.RIGHT -> Brush.horizontalGradient(scrim)
                        PublicationTextPosition.BOTTOM -> Brush.verticalGradient(scrim)
                    },
                ),
        )
        // These alignments mirror the scrim branches, placing the text over the darkened edge.
        Column(
            modifier = Modifier
                .align(
                    when (position) {
                        PublicationTextPosition.TOP -> Alignment.TopStart
                        PublicationTextPosition.LEFT -> Alignment.CenterStart
                        PublicationTextPosition.RIGHT -> Alignment.CenterEnd
                        PublicationTextPosition.BOTTOM -> Alignment.BottomStart
                    },
                )
                .fillMaxWidth(if (horizontal) ArticleCardLayout.textFraction else 1f)
                .padding(ArticleCardLayout.inset),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            // With no badge the type marker's label is used; Locale.ROOT keeps the upper-casing
            // the same whatever the device language is.
            Text(
                (item.badge ?: mixedTypeMarker(item).label).uppercase(Locale.ROOT),
                style = ArticleCardLayout.badge,
                color = DorvoliaColors.gold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                item.title,
                style = ArticleCardLayout.title,
                color = Color.White,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            // Holds the non-blank subtitle and the formatted date, each only if present, joined as
            // "subtitle · date"; when both are missing the whole line is left out.
            val metadata = listOfNotNull(item.subtitle?.takeIf { it.isNotBlank() }, homeDate(item.date))
            if (metadata.isNotEmpty()) {
                Text(
                    metadata.joinToString(" · "),
                    style = ArticleCardLayout.metadata,
                    color = Color.White.copy(alpha = 0.78f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Save actions win over the saved mark, so the bookmark icon appears only when
        // showSaveAction is false and saved is true.
        if (showSaveAction) {
            ArticleCardSaveActions(item, Modifier.align(Alignment.TopEnd))
        } else if (saved) {
            Icon(
                Icons.Default.Bookmark,
                contentDescription = "Сохранено",
                modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(19.dp),
                tint = DorvoliaColors.gold,
            )
        }
    }
}

/**
 * One row of article cards, [columns] wide; a short row keeps the card width with empty slots.
 * Without [cardHeight] the cards keep a 0.72 height-to-width ratio.
 */
@Composable
fun HomeArticleRow(
    items: List<HomeItem>,
    columns: Int,
    modifier: Modifier = Modifier,
    cardHeight: Dp? = null,
    onOpen: (HomeItem) -> Unit,
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Without a fixed height the aspect ratio 1/0.72 makes the height 0.72 of the width, e.g.
        // a 300dp wide card is 216dp tall.
        items.forEach { item ->
            HomeArticleCard(
                item = item,
                modifier = Modifier
                    .weight(1f)
                    .then(if (cardHeight != null) Modifier.height(cardHeight) else Modifier.aspectRatio(1f / 0.72f)),
                onOpen = { onOpen(item) },
            )
        }
        // With 3 columns and 2 items one spacer is added, so each card keeps a third of the width
        // minus the gaps; the count never drops below zero.
        repeat((columns - items.size).coerceAtLeast(0)) { Spacer(Modifier.weight(1f)) }
    }
}
