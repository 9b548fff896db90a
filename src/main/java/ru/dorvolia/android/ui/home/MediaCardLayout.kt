/*
 * Predicts how tall a home card will be before it is drawn, so that every card in a row can share
 * one height. MediaCardLayout holds the spacing, text styles and line limits that the height
 * functions add up. Those functions measure real or placeholder text with a TextMeasurer and add
 * cover, padding and indicator heights. MediaCardRow takes the tallest result among its items and
 * gives that height to every slot.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density

internal object MediaCardLayout {
    val gap = 8.dp
    val textInset = 10.dp
    val textGap = 5.dp
    val dotsHeight = 28.dp

    val title = TextStyle(
        fontFamily = dorvoliaSerif,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 18.sp
    )

    val author = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 11.sp,
        lineHeight = 15.sp
    )

    val badge = TextStyle(
        fontFamily = dorvoliaSans,
        fontSize = 9.sp,
        lineHeight = 12.sp
    )

    /**
     * Compact cards use an 8dp inset instead of the 10dp textInset. Compact mode also shrinks the
     * title and author type and lowers their line limits.
     */
    fun inset(compact: Boolean): Dp = if (compact) 8.dp else textInset

    fun titleStyle(compact: Boolean): TextStyle =
        if (compact) title.copy(fontSize = 12.sp, lineHeight = 16.sp) else title

    fun authorStyle(compact: Boolean): TextStyle =
        if (compact) author.copy(fontSize = 10.sp, lineHeight = 13.sp) else author

    // Compact covers are square; "media" covers are portrait 2:3, the rest 16:9.
    fun coverHeight(item: HomeItem, width: Dp, compact: Boolean = false): Dp =
        if (compact) width else width * (if (item.section == "media") 1.5f else 0.5625f)

    fun authorLines(compact: Boolean): Int = if (compact) 1 else 2

    fun titleLines(compact: Boolean): Int = if (compact) 3 else 4
}

/**
 * A compact card's height is a square cover (the width itself), the inset on both sides, the
 * tallest possible title, a gap, one author line and optionally the dots row. No item text is
 * used, so every compact card of a given width gets the same height.
 */
internal fun compactMediaCardHeight(
    width: Dp,
    measurer: TextMeasurer,
    density: Density,
    includeIndicator: Boolean = true,
): Dp {
    // Text may only use the width left after both insets, rounded to whole pixels.
    // coerceAtLeast(1) keeps the measuring constraint positive when a card is narrower than 16dp.
    val contentWidth = with(density) { (width - MediaCardLayout.inset(true) * 2).roundToPx() }.coerceAtLeast(1)
    // Placeholder text with the full number of title lines gives the tallest possible title.
    val title = compactTextHeight(
        density = density,
        measurer = measurer,
        width = contentWidth,
        text = List(MediaCardLayout.titleLines(true)) { "А" }.joinToString("\n"),
        style = MediaCardLayout.titleStyle(true),
    )
    // A single letter measures exactly one author line, which is the compact limit.
    val author = compactTextHeight(
        density = density,
        measurer = measurer,
        width = contentWidth,
        text = "А",
        style = MediaCardLayout.authorStyle(true),
    )
    // At a width of 120dp with the indicator, the total is 120 + 16 + title + 5 + author + 28 dp.
    return width + MediaCardLayout.inset(true) * 2 + title + MediaCardLayout.textGap + author +
        if (includeIndicator) MediaCardLayout.dotsHeight else 0.dp
}

/**
 * Measures without a line limit, so the height follows the number of lines in the text (here, the
 * newlines in the placeholder) plus any wrapping.
 */
private fun compactTextHeight(
    density: Density,
    measurer: TextMeasurer,
    width: Int,
    text: String,
    style: TextStyle,
): Dp = with(density) {
    measurer.measure(
        text = AnnotatedString(text),
        style = style,
        constraints = Constraints(maxWidth = width),
    ).size.height.toDp()
}

/**
 * Non-compact height comes from the item's own badge, title and subtitle, so two cards of the same
 * width can differ in height.
 */
internal fun mediaCardContentHeight(
    item: HomeItem,
    width: Dp,
    measurer: TextMeasurer,
    density: Density,
    compact: Boolean = false,
): Dp {
    if (compact) return compactMediaCardHeight(width, measurer, density)
    val contentWidth = with(density) { (width - MediaCardLayout.inset(compact) * 2).roundToPx() }.coerceAtLeast(1)
    // The badge line falls back to "Медиатека" when the item has none, so that line is always
    // counted.
    var textHeight = MediaCardLayout.inset(compact) * 2 +
        mediaCardTextHeight(density, measurer, contentWidth, item.badge ?: "Медиатека", MediaCardLayout.badge, maxLines = 1) +
        MediaCardLayout.textGap +
        mediaCardTextHeight(density, measurer, contentWidth, item.title, MediaCardLayout.titleStyle(compact), MediaCardLayout.titleLines(compact))
    // A null or blank subtitle adds neither the gap nor a line.
    item.subtitle?.takeIf { it.isNotBlank() }?.let {
        textHeight += MediaCardLayout.textGap +
            mediaCardTextHeight(density, measurer, contentWidth, it, MediaCardLayout.authorStyle(compact), MediaCardLayout.authorLines(compact))
    }
    // The cover height comes from coverHeight. At 160dp wide, a "media" item gets a 240dp portrait
    // cover and any other section gets a 90dp one.
    return MediaCardLayout.coverHeight(item, width) + textHeight +
        MediaCardLayout.dotsHeight
}

private fun mediaCardTextHeight(
    density: Density,
    measurer: TextMeasurer,
    width: Int,
    text: String,
    style: TextStyle,
    maxLines: Int,
): Dp = with(density) {
    // Using Ellipsis with maxLines caps the result, so a long title counts as at most four lines
    // rather than its full wrapped length.
    measurer.measure(
        text = AnnotatedString(text),
        style = style,
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
        constraints = Constraints(maxWidth = width),
    ).size.height.toDp()
}

@Composable
internal fun MediaCardRow(
    items: List<HomeItem>,
    columns: Int,
    fallbackHeight: Dp,
    modifier: Modifier = Modifier,
    textFundNews: Boolean = false,
    card: @Composable (HomeItem, Modifier) -> Unit,
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // Width is shared out after the gaps: 360dp across 2 columns gives (360 − 8) / 2 = 176dp
        // per card.
        val cardWidth = (maxWidth - MediaCardLayout.gap * (columns - 1)) / columns
        // The tallest card in the row sets the height for all of them.
        val height = remember(items, cardWidth, density, measurer, fallbackHeight, textFundNews) {
            // Only "blog", "bible" and "media" go through mediaCardContentHeight. "fond_news" uses
            // fallbackHeight unless textFundNews is set, unknown sections use fallbackHeight, and
            // an empty list gives 0dp.
            items.maxOfOrNull { item ->
                when (item.section) {
                    "fond_news" -> if (textFundNews) fundNewsCardHeight(item, cardWidth, measurer, density) else fallbackHeight
                    "blog" -> mediaCardContentHeight(item, cardWidth, measurer, density)
                    "fond" -> homeFundStoryCardHeight(item, cardWidth, measurer, density)
                    "bible" -> mediaCardContentHeight(item, cardWidth, measurer, density)
                    "media" -> mediaCardContentHeight(item, cardWidth, measurer, density)
                    else -> fallbackHeight
                }
            } ?: 0.dp
        }
        Row(
            Modifier.fillMaxWidth().height(height),
            horizontalArrangement = Arrangement.spacedBy(MediaCardLayout.gap),
            verticalAlignment = Alignment.Top,
        ) {
            // Exactly `columns` slots are drawn, one per index, and items past the last index are
            // not drawn. A missing item leaves a weighted Spacer so the remaining cards keep the
            // width used in the height calculation.
            repeat(columns) { index ->
                val item = items.getOrNull(index)
                if (item == null) Spacer(Modifier.weight(1f)) else card(item, Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
}
