/*
 * Renders a fund story card as a column: a photo card with a title, optional detail lines and
 * either an amount block or a status message, followed by a donate button. The photo card's height
 * is computed ahead of layout by measuring each text block with a TextMeasurer against the inner
 * width, and then adding a share of the width for the image. homeFundStoryCardHeight repeats the
 * same sum and adds the gap and the button. The result is the card's full height, found without
 * composing it.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.home.HomeFinancial
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.fund.FundCardAmount
import ru.dorvolia.android.ui.fund.FundCardDetail
import ru.dorvolia.android.ui.fund.FundCardDonateButton
import ru.dorvolia.android.ui.fund.FundPhotoCard
import ru.dorvolia.android.ui.fund.FundPhotoCardLayout

/**
 * When fillHeight is true, the photo card takes the weighted leftover height instead of its
 * measured height. In that case the parent must give the column a bounded height.
 */
@Composable
fun HomeFundStoryCard(
    item: HomeItem,
    width: Dp = Dp.Unspecified,
    financial: HomeFinancial? = null,
    financeLoading: Boolean = false,
    financeFailed: Boolean = false,
    modifier: Modifier = Modifier,
    fillHeight: Boolean = false,
    onClick: () -> Unit,
    onDonate: () -> Unit,
) {
    // Dp.Unspecified is NaN, so the default width falls back to filling the available width.
    Column(
        modifier = modifier.then(if (fillHeight || width.value.isNaN()) Modifier.fillMaxWidth() else Modifier.width(width)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        val density = LocalDensity.current
        val textMeasurer = rememberTextMeasurer()
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .then(if (fillHeight) Modifier.weight(1f) else Modifier)
        ) {
            // The height is measured again only when the item, the available width, the density or
            // the measurer changes.
            val photoHeight = remember(item, maxWidth, density, textMeasurer) {
                homeFundStoryPhotoHeight(item, maxWidth, textMeasurer, density)
            }
            FundPhotoCard(
                title = item.title,
                imageUrl = item.imageUrl,
                cardId = item.id,
                modifier = if (fillHeight) Modifier.fillMaxHeight() else Modifier.height(photoHeight),
                onClick = onClick
            ) {
                // A fixed leading phrase is stripped from the title only when present. Any other
                // title is shown unchanged.
                Text(item.title.removePrefix("для оказания помощи "), color = Color.White, overflow = TextOverflow.Ellipsis, maxLines = 2, style = FundPhotoCardLayout.title)
                item.subtitle?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(3.dp))
                    FundCardDetail(it)
                }
                item.description?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(3.dp))
                    FundCardDetail(it, description = true)
                }
                Spacer(Modifier.height(4.dp))
                if (financial != null) {
                    // A supplied progressPercent is used as is. Otherwise the percentage is
                    // derived and clamped to 0–100; for example, collected 30 000 against need 120
                    // 000 gives 25.0. A need of zero or null leaves progress null.
                    val progress = financial.progressPercent ?: financial.need?.takeIf { it > 0.0 }
                        ?.let { (financial.collected / it * 100.0).coerceIn(0.0, 100.0) }
                    FundCardAmount(
                        label = "СОБРАНО",
                        amount = financial.collected,
                        progress = progress,
                        secondary = financial.remaining?.let { "Осталось ${roubles(it)}" }
                    )
                } else {
                    // Loading is checked before failure, so a card that is both loading and failed
                    // shows the loading text.
                    Text(
                        text = when {
                            financeLoading -> "Суммы обновляются"
                            financeFailed -> "Суммы временно недоступны"
                            else -> "Суммы на странице сбора"
                        },
                        color = Color.White.copy(alpha = 0.72f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = FundPhotoCardLayout.subtitle
                    )
                }
            }
        }
        FundCardDonateButton(onClick = onDonate)
    }
}

/**
 * The result is the sum of the image area and of each text block as FundPhotoCard lays it out.
 * Each block is measured at the worst case of its real text and a two-line sample.
 */
private fun homeFundStoryPhotoHeight(
    item: HomeItem,
    width: Dp,
    measurer: TextMeasurer,
    density: Density,
): Dp {
    // The width is clamped to at least 1px, so the Constraints stay valid even when the card is
    // narrower than its two insets.
    val contentWidthPx = with(density) { (width - (FundPhotoCardLayout.inset * 2)).roundToPx() }.coerceAtLeast(1)
    // Sample texts make each block at least as tall as its two-line placeholder
    val textHeight = FundPhotoCardLayout.inset * 2 + maxOf(
        measureTextHeight(density, contentWidthPx, measurer, item.title, FundPhotoCardLayout.title, maxLines = 2),
        measureTextHeight(density, contentWidthPx, measurer, "Имя\nФамилия", FundPhotoCardLayout.title, maxLines = 2)
    ) + (item.subtitle?.takeIf { it.isNotBlank() }?.let {
        // The 3dp matches the Spacer placed before each detail line in the composable. Blank or
        // null details add nothing, just as they render nothing.
        3.dp + maxOf(
            measureTextHeight(density, contentWidthPx, measurer, it, FundPhotoCardLayout.subtitle, maxLines = 2, reserveIcon = true),
            measureTextHeight(density, contentWidthPx, measurer, "Цель\nПомощи", FundPhotoCardLayout.subtitle, maxLines = 2, reserveIcon = true)
        )
    } ?: 0.dp) + (item.description?.takeIf { it.isNotBlank() }?.let {
        3.dp + maxOf(
            measureTextHeight(density, contentWidthPx, measurer, it, FundPhotoCardLayout.description, maxLines = 2, reserveIcon = true),
            measureTextHeight(density, contentWidthPx, measurer, "Описание\nПомощи", FundPhotoCardLayout.description, maxLines = 2, reserveIcon = true)
        )
    } ?: 0.dp)
    // These three parts add up to the label, the amount and the progress rows of FundCardAmount.
    // Each part has a fixed minimum, so tiny fonts cannot shrink them.
    val buttonLabelHeight = maxOf(12.dp, measureTextHeight(density, contentWidthPx, measurer, "СОБРАНО", FundPhotoCardLayout.label))
    val amountHeight = measureTextHeight(density, contentWidthPx, measurer, "100 000 ₽", FundPhotoCardLayout.amount)
    val progressHeight = 8.dp + 3.dp + maxOf(14.dp, measureTextHeight(density, contentWidthPx, measurer, "Осталось 100 000 ₽", FundPhotoCardLayout.subtitle, reserveIcon = true))
    // The taller of the amount block and the two-line status message is used. The card's height
    // therefore does not change when financial data arrives or fails.
    val textOnlyHeight = textHeight + 4.dp + maxOf(
        buttonLabelHeight + amountHeight + progressHeight,
        measureTextHeight(density, contentWidthPx, measurer, "Суммы временно\nнедоступны", FundPhotoCardLayout.subtitle, maxLines = 2)
    )

    // The image part grows in proportion to the width. A 300dp width gives 231dp plus the text
    // height.
    return width * 0.77f + textOnlyHeight
}

/**
 * This returns the laid-out height in Dp. With reserveIcon set, the width is first narrowed by
 * 17dp, and it is clamped to at least 1px.
 */
private fun measureTextHeight(
    density: Density,
    maxWidth: Int,
    measurer: TextMeasurer,
    text: String,
    style: TextStyle,
    maxLines: Int = 1,
    reserveIcon: Boolean = false,
): Dp {
    val layout = measurer.measure(
        text = AnnotatedString(text),
        style = style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        constraints = Constraints(maxWidth = (maxWidth - if (reserveIcon) with(density) { 17.dp.roundToPx() } else 0).coerceAtLeast(1))
    )
    return with(density) { layout.size.height.toDp() }
}

/**
 * The 8dp matches the Column's spacedBy gap between the photo area and the donate button.
 */
fun homeFundStoryCardHeight(item: HomeItem, width: Dp, measurer: TextMeasurer, density: Density): Dp {
    val contentWidthPx = with(density) { (width - (FundPhotoCardLayout.inset * 2)).roundToPx() }.coerceAtLeast(1)
    // The button is never shorter than 48dp. For example, a 15dp label is raised to 16dp, plus
    // 22dp makes 38dp, so 48dp is used.
    val donateHeight = maxOf(48.dp, 22.dp + maxOf(16.dp, measureTextHeight(density, contentWidthPx, measurer, "Помочь", FundPhotoCardLayout.subtitle.copy(fontSize = 12.sp))))
    return homeFundStoryPhotoHeight(item, width, measurer, density) + 8.dp + donateHeight
}
