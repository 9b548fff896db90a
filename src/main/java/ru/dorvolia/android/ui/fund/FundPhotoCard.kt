/*
 * Builds a Compose fund card whose photo cover is partly overlapped by a caller-supplied text
 * column, plus blocks meant for that column: an amount with an optional progress bar, arrow-marked
 * detail lines and a donate button. FundPhotoCard sizes the cover from the available width. It
 * stacks a placeholder icon, the optional remote image and a gradient that fades into the card's
 * backdrop color, then draws the content over the faded strip. All blocks take their text styles
 * and inset from FundPhotoCardLayout and their gold accents from DorvoliaColors.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.dorvolia.android.ui.theme.DorvoliaColors
import kotlin.math.roundToInt

/**
 * The whole card is one button calling onClick. With memory set, it gets tighter 8dp corners, a
 * black border and an extra test tag. With fillHeight, it stretches to the parent's height instead
 * of using a width-derived cover height.
 */
@Composable
fun FundPhotoCard(
    title: String,
    imageUrl: String?,
    cardId: String,
    modifier: Modifier = Modifier,
    fillHeight: Boolean = false,
    memory: Boolean = false,
    onClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same color paints the card background and ends the cover gradient, so the fade blends
    // into the area behind the text with no visible seam.
    val backdrop = FundPhotoCardLayout.backdrop
    val shape = RoundedCornerShape(if (memory) 8.dp else 19.dp)

    BoxWithConstraints(
        modifier = modifier.fillMaxWidth()
            .then(if (memory) Modifier.testTag("fund-memory-card") else Modifier),
    ) {
        // Both sizes scale with the measured width: at 300dp wide the cover is 315dp tall and the
        // text column starts 84dp above its bottom edge, at 231dp.
        val contentOverlap = maxWidth * 0.28f
        val coverHeight = maxWidth * 1.05f

        // Negative spacing pulls the text block up over the bottom of the cover.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier)
                .clip(shape)
                .background(backdrop)
                .then(if (memory) Modifier.border(2.dp, Color.Black, shape) else Modifier)
                .testTag("fund-photo-card:$cardId")
                .clickable(role = Role.Button, onClick = onClick),
            verticalArrangement = Arrangement.spacedBy(-contentOverlap),
        ) {
            // With fillHeight, the cover takes weight 1f, so it gets whatever height the text
            // column leaves; otherwise it uses the fixed coverHeight.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (fillHeight) Modifier.weight(1f) else Modifier.height(coverHeight))
                    .testTag("home-cover:$cardId"),
                contentAlignment = Alignment.Center,
            ) {
                // This faint heart is drawn first, so it shows through wherever no image covers
                // it, as when imageUrl is null or blank.
                Icon(
                    imageVector = Icons.Filled.FavoriteBorder,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = Color.White.copy(alpha = 0.15f),
                )
                if (!imageUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = "Фото: $title",
                        modifier = Modifier.fillMaxSize().clipToBounds()
                            // Measures the image 20% taller and shifts it up, cropping its top edge.
                            .layout { measurable, constraints ->
                                val zoom = constraints.maxHeight * 0.2f
                                // For a 315px-tall slot, zoom is 63.0, so the image is measured at
                                // 378px and placed 63px higher; clipToBounds then cuts off that
                                // top strip.
                                val extraHeight = zoom.roundToInt()
                                val placeable = measurable.measure(
                                    Constraints.fixed(
                                        constraints.maxWidth,
                                        constraints.maxHeight + extraHeight,
                                    ),
                                )
                                // Reporting the original slot size keeps the taller measurement
                                // from enlarging the cover box.
                                layout(constraints.maxWidth, constraints.maxHeight) {
                                    placeable.placeRelative(0, -extraHeight)
                                }
                            },
                        alignment = Alignment.TopCenter,
                        contentScale = ContentScale.Crop,
                    )
                }
                // The overlay uses matchParentSize, so it never changes the cover's size. Its
                // brush is rebuilt only when the cache is invalidated, such as on a size change,
                // not on every draw.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .drawWithCache {
                            // The top 42% stays clear. From there opacity rises to full backdrop
                            // at 97%, so the bottom of the cover is solid where the overlapping
                            // text sits.
                            val brush = Brush.verticalGradient(
                                colorStops = arrayOf(
                                    0f to Color.Transparent,
                                    0.42f to Color.Transparent,
                                    0.58f to backdrop.copy(alpha = 0.1f),
                                    0.72f to backdrop.copy(alpha = 0.34f),
                                    0.84f to backdrop.copy(alpha = 0.68f),
                                    0.97f to backdrop,
                                    1f to backdrop,
                                ),
                                startY = 0f,
                                endY = size.height,
                            )
                            onDrawBehind {
                                drawRect(brush = brush)
                            }
                        },
                )
            }

            // Placed after the cover, this column is pulled up by the negative spacing. Its
            // padding keeps the caller's content inset from the card edges.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(FundPhotoCardLayout.inset)
                    .testTag("fund-card-text:$cardId"),
            ) {
                content()
            }
        }
    }
}

/**
 * Each part is independent: a null amount hides the wallet label and the figure, a null progress
 * hides the bar, and a null secondary hides the extra line. With all three null nothing is drawn.
 */
@Composable
fun FundCardAmount(
    label: String,
    amount: Double?,
    progress: Double?,
    secondary: String? = null,
) {
    val white = Color.White
    if (amount != null) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Outlined.AccountBalanceWallet,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = white.copy(alpha = 0.8f),
            )
            Text(
                text = label,
                color = white.copy(alpha = 0.8f),
                style = FundPhotoCardLayout.label,
            )
        }
        // The formatted amount stays on one line: its size steps down from 18sp in 0.5sp steps
        // until it fits. Only a figure still too wide at 11sp is ellipsized.
        BasicText(
            text = moneyLabel(amount),
            modifier = Modifier.fillMaxWidth(),
            style = FundPhotoCardLayout.amount.copy(color = white),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = 11.sp,
                maxFontSize = 18.sp,
                stepSize = 0.5.sp,
            ),
        )
    }
    if (progress != null) {
        Spacer(Modifier.height(4.dp))
        // Progress is read as a percentage: 45.0 gives 0.45, while 130.0 clamps to a full bar and
        // negative values to an empty one.
        LinearProgressIndicator(
            progress = { (progress / 100.0).toFloat().coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(4.dp)),
            color = DorvoliaColors.gold,
            trackColor = white.copy(alpha = 0.18f),
        )
    }
    if (secondary != null) {
        Spacer(Modifier.height(3.dp))
        // The secondary line uses full white and a single line, instead of the detail row's
        // default dimmer color and two lines.
        FundCardDetail(secondary, maxLines = 1, color = white)
    }
}

/**
 * One arrow-marked line of text. The description flag picks the description style over the
 * subtitle style, and text beyond maxLines is ellipsized.
 */
@Composable
fun FundCardDetail(
    text: String,
    maxLines: Int = 2,
    description: Boolean = false,
    color: Color = Color.White.copy(alpha = 0.85f),
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = null,
            modifier = Modifier.padding(top = 2.dp).size(12.dp),
            tint = color.copy(alpha = 0.75f),
        )
        Text(
            text = text,
            color = color,
            style = if (description) FundPhotoCardLayout.description else FundPhotoCardLayout.subtitle,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A full-width gold pill with a fixed label, at least 48dp tall. Clipping comes before background
 * and clickable, so the fill and the press ripple both follow the rounded corners.
 */
@Composable
fun FundCardDonateButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(DorvoliaColors.gold)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Filled.FavoriteBorder,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DorvoliaColors.onGold,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = "Помочь",
            color = DorvoliaColors.onGold,
            style = FundPhotoCardLayout.subtitle.copy(fontSize = 12.sp, fontWeight = FontWeight.Bold),
        )
    }
}
