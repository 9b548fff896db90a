/*
 * Draws a home-screen card for a fund news item and works out that card's height before layout.
 * HomeFundNewsCard paints a diagonal gradient, faint rings and an inset frame behind a centred
 * column: emblem, title, optional description, optional date and a "Читать" action row. The whole
 * card is one clickable button. fundNewsCardHeight estimates the height by measuring the same
 * texts with the same FundNewsCardLayout styles, line limits, padding and gaps, so changes to one
 * function need matching changes in the other.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import ru.dorvolia.android.R
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.components.readingProgressEdge
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun HomeFundNewsCard(
    item: HomeItem,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Colours are read into locals before drawWithCache, so the cached draw block captures plain
    // values.
    val surface = DorvoliaColors.surface
    val menuSurface = DorvoliaColors.menuSurface
    val ink = DorvoliaColors.ink
    val gold = DorvoliaColors.gold
    // Clip comes before the background and custom drawing, so the gradient, rings and click
    // indication are all cut to the 19dp rounded corners.
    Box(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(19.dp))
            .readingProgressEdge(item)
            .background(surface)
            .drawWithCache {
                // drawWithCache keeps these geometry values and the brush between frames and
                // rebuilds them when the size changes; onDrawBehind only replays the draws.
                val width = size.width
                val height = size.height
                val inset = 6.dp.toPx()
                // The radius is 42% of the width, capped at 84dp: a 150dp-wide card gets 63dp,
                // while a 300dp card would get 126dp and is capped to 84dp.
                val emblemRadius = min(84.dp.toPx(), width * 0.42f)
                // The centre sits past the top-right corner by 18% of the radius (about 15dp at
                // 84dp), so only the lower-left arcs of these circles show.
                val emblemCenter = Offset(
                    x = width + emblemRadius * 0.18f,
                    y = -emblemRadius * 0.18f,
                )
                // The gold ring set is mirrored to the bottom-left corner and pushed further out,
                // by 30% of the radius.
                val ringCenter = Offset(
                    x = -emblemRadius * 0.30f,
                    y = height + emblemRadius * 0.30f,
                )
                val ring = Stroke(width = 1.dp.toPx())
                // Clamped at zero so the frame size never goes negative on a card narrower or
                // shorter than 12dp.
                val innerWidth = (width - inset * 2f).coerceAtLeast(0f)
                val innerHeight = (height - inset * 2f).coerceAtLeast(0f)
                // The gradient runs corner to corner, with menuSurface at both ends and plain
                // surface across the middle band from 35% to 70%.
                val background = Brush.linearGradient(
                    0f to menuSurface,
                    0.35f to surface,
                    0.70f to surface,
                    1f to menuSurface,
                    start = Offset.Zero,
                    end = Offset(width, height),
                )
                onDrawBehind {
                    drawRect(background)
                    drawCircle(
                        color = gold.copy(alpha = 0.10f),
                        radius = emblemRadius,
                        center = emblemCenter,
                    )
                    // Three radii are drawn at both centres: ink rings at the top-right and gold
                    // rings at the bottom-left. At an 84dp radius they are about 62, 84 and 102dp.
                    listOf(0.74f, 1f, 1.22f).forEach { ratio ->
                        val radius = emblemRadius * ratio
                        drawCircle(
                            color = ink.copy(alpha = 0.06f),
                            radius = radius,
                            center = emblemCenter,
                            style = ring,
                        )
                        drawCircle(
                            color = gold.copy(alpha = 0.24f),
                            radius = radius,
                            center = ringCenter,
                            style = ring,
                        )
                    }
                    // The frame sits 6dp inside each edge with a 13dp corner, which is 19dp minus
                    // the 6dp inset, so it stays parallel to the outer clip.
                    drawRoundRect(
                        color = ink.copy(alpha = 0.10f),
                        topLeft = Offset(inset, inset),
                        size = Size(innerWidth, innerHeight),
                        cornerRadius = CornerRadius(13.dp.toPx()),
                        style = ring,
                    )
                    // The gold tab is centred on the top edge, 3dp tall, with a width of a quarter
                    // of the card capped at 44dp.
                    val emblemStampWidth = min(44.dp.toPx(), size.width * 0.25f)
                    drawRoundRect(
                        color = gold,
                        topLeft = Offset((size.width - emblemStampWidth) / 2f, 0f),
                        size = Size(emblemStampWidth, 3.dp.toPx()),
                        cornerRadius = CornerRadius(2.dp.toPx()),
                    )
                }
            }
            .testTag("fund-news:${item.id}")
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // spacedBy with CenterVertically puts one gap between neighbours and centres the whole
        // stack in any spare height.
        Column(
            Modifier.fillMaxSize().padding(FundNewsCardLayout.inset),
            verticalArrangement = Arrangement.spacedBy(FundNewsCardLayout.gap, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.dorvolia_launcher_mark),
                contentDescription = null,
                modifier = Modifier
                    .size(FundNewsCardLayout.emblemSize)
                    .testTag("fund-news-emblem:${item.id}"),
            )
            Text(
                item.title,
                color = DorvoliaColors.ink,
                style = FundNewsCardLayout.title,
                textAlign = TextAlign.Center,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
            )
            // A null or blank description adds no Text; fundNewsCardHeight uses the same test.
            item.description?.takeIf { it.isNotBlank() }?.let { description ->
                Text(
                    description,
                    color = DorvoliaColors.ink,
                    style = FundNewsCardLayout.body,
                    textAlign = TextAlign.Center,
                    maxLines = 8,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A null result from homeDate hides the date line here and also leaves it out of the
            // height sum.
            homeDate(item.date)?.let { date ->
                Text(
                    date,
                    color = DorvoliaColors.muted,
                    style = FundNewsCardLayout.metadata,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The icon is 18dp tall, which is why the height estimate takes at least 18dp for this
            // row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "Читать",
                    color = DorvoliaColors.fund,
                    style = FundNewsCardLayout.action,
                )
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = null,
                    tint = DorvoliaColors.fund,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}

/**
 * The estimate depends only on the item, the width, the measurer and the density, so it can be
 * computed before the card is composed.
 */
fun fundNewsCardHeight(
    item: HomeItem,
    width: Dp,
    measurer: TextMeasurer,
    density: Density,
): Dp {
    // Pixel width for the text is the card width minus padding on both sides. It is floored at 1
    // so the measuring constraints stay valid when the width is at or below twice the inset.
    val contentWidth = with(density) {
        (width - FundNewsCardLayout.inset * 2f).roundToPx()
    }.coerceAtLeast(1)
    fun measuredHeight(
        text: String,
        style: TextStyle,
        lines: Int,
    ): Dp {
        return with(density) {
            // Measuring with the same maxLines and ellipsis as the Text calls caps long texts at
            // the same line count.
            measurer.measure(
                text = AnnotatedString(text),
                style = style,
                overflow = TextOverflow.Ellipsis,
                maxLines = lines,
                constraints = Constraints(maxWidth = contentWidth),
            ).size.height.toDp()
        }
    }
    // The base sum covers both paddings, the emblem, the title, the action row and three gaps.
    var height = FundNewsCardLayout.inset * 2f +
        FundNewsCardLayout.emblemSize +
        FundNewsCardLayout.gap +
        measuredHeight(item.title, FundNewsCardLayout.title, 4) +
        FundNewsCardLayout.gap * 2f +
        maxOf(18.dp, measuredHeight("Читать", FundNewsCardLayout.action, 1))
    // Each optional block that is shown adds one gap plus its own measured height.
    item.description?.takeIf { it.isNotBlank() }?.let { description ->
        height += FundNewsCardLayout.gap +
            measuredHeight(description, FundNewsCardLayout.body, 8)
    }
    homeDate(item.date)?.let { date ->
        height += FundNewsCardLayout.gap +
            measuredHeight(date, FundNewsCardLayout.metadata, 1)
    }
    // Short content is raised to a 260dp floor. For example, a one-line title with no description
    // or date still returns 260dp.
    return maxOf(260.dp, height)
}
