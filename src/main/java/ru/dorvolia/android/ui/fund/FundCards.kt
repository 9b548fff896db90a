/*
 * Renders a fund campaign as a photo card whose overlay shows an urgency label, the title, a
 * detail line, the finished state and a money amount, with a donate button below the card. When
 * the caller passes no photo height, the height comes from measuring worst-case overlay text at
 * the available width, remembered per width, density and text measurer.
 * rememberFundCampaignPhotoHeight runs the same computation for a given width. Money values are
 * formatted as whole rubles with Russian digit grouping.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.NumberFormat
import java.util.Locale

import kotlin.math.roundToLong
import kotlin.ranges.coerceAtLeast

import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun FundCampaignCard(
    campaign: FundCampaign,
    modifier: Modifier = Modifier,
    photoHeight: Dp? = null,
    onClick: () -> Unit,
    onDonate: () -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val density = LocalDensity.current
        val textMeasurer = rememberTextMeasurer()
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // An explicit photoHeight always wins. Otherwise the height is derived from this box's
            // maxWidth and recomputed only when the width, density or measurer changes.
            val resolvedPhotoHeight = photoHeight ?: remember(maxWidth, density, textMeasurer) {
                fundCampaignPhotoHeight(maxWidth, textMeasurer = textMeasurer, density = density)
            }
            FundPhotoCard(
                title = campaign.title,
                imageUrl = campaign.imageUrl,
                cardId = "fond-recipient:${campaign.id}",
                onClick = onClick,
                modifier = Modifier.height(resolvedPhotoHeight),
                memory = campaign.isMemory,
            ) {
                // The label appears only when urgentLabel is non-null and the campaign is not
                // finished. The fixed word "Срочно" is shown, not the label's own text.
                campaign.urgentLabel?.takeIf { !campaign.isFinished }?.let {
                    Text("Срочно", style = FundPhotoCardLayout.label, color = DorvoliaColors.gold)
                    Spacer(Modifier.height(3.dp))
                }
                Text(
                    campaign.title,
                    style = FundPhotoCardLayout.title,
                    color = Color.White,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                (campaign.subtitle ?: campaign.region)?.takeIf(String::isNotBlank)
                    ?.let {
                    // The subtitle takes precedence over the region. If that value is null or
                    // blank, both this spacer and the detail line are skipped.
                    Spacer(Modifier.height(3.dp))
                    FundCardDetail(it)
                }
                Spacer(Modifier.height(4.dp))
                if (campaign.isFinished) FundCollectionFinished(color = Color.White)
                // Memory campaigns show no amount block at all.
                if (!campaign.isMemory) {
                    if (campaign.isFinished) Spacer(Modifier.height(3.dp))
                    // A finished campaign shows the collected sum. An open one shows the remaining
                    // sum, which may be null.
                    val value = if (campaign.isFinished) campaign.money.collected else campaign.money.remaining
                    FundCardAmount(
                        if (campaign.isFinished) "СОБРАНО" else "ОСТАЛОСЬ",
                        value,
                        campaign.money.progressPercent,
                    )
                    // This fallback line appears only for an open campaign whose remaining sum is
                    // unknown.
                    if (value == null && !campaign.isFinished) {
                        Text("Помощь продолжается", style = FundPhotoCardLayout.description, color = Color.White)
                    }
                }
            }
        }
        // The donate button sits outside the photo card, so the measured photo height does not
        // include it.
        if (campaign.canDonate) FundCardDonateButton(onClick = onDonate)
    }
}

@Composable
fun rememberFundCampaignPhotoHeight(width: Dp): Dp {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    return remember(width, density, textMeasurer) {
        fundCampaignPhotoHeight(width, textMeasurer = textMeasurer, density = density)
    }
}

/**
 * Card height: 77% of the width for the photo plus room for the tallest possible overlay text.
 */
private fun fundCampaignPhotoHeight(
    width: Dp,
    textMeasurer: TextMeasurer,
    density: Density,
): Dp = with(density) {
    // The text width is the card width minus the inset on each side. It is kept at least 1 px so
    // that very narrow cards never give Constraints a zero or negative maxWidth, which Constraints
    // rejects.
    val textWidth = (width - FundPhotoCardLayout.inset * 2).roundToPx().coerceAtLeast(1)
    fun measuredHeight(
        text: String,
        style: TextStyle,
        maxLines: Int = 1,
    ) = textMeasurer.measure(
        text = AnnotatedString(text),
        style = style,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        constraints = Constraints(maxWidth = textWidth),
    ).size.height.toDp()

    // "А\nА" forces two lines, so the result reserves room for a full two-line title and a
    // two-line subtitle. The fixed 6dp and 13dp gaps are added on top.
    val titleAndDetail = FundPhotoCardLayout.inset * 2 +
        measuredHeight("А\nА", FundPhotoCardLayout.title, 2) +
        6.dp +
        measuredHeight("А\nА", FundPhotoCardLayout.subtitle, 2) +
        13.dp
    val urgentBlock = 6.dp + measuredHeight("Срочно", FundPhotoCardLayout.label)
    val collectedTitleBlock = 8.dp + measuredHeight(
        "Сбор закончен",
        TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 25.sp),
        maxLines = 4,
    )
    // "1 000 000 ₽" serves as a sample amount for measuring one line in the amount style.
    val remainingBlock = (measuredHeight("СОБРАНО", FundPhotoCardLayout.label) +
        measuredHeight("1 000 000 ₽", FundPhotoCardLayout.amount))
    val descriptionBlock = measuredHeight(
        "Помощь продолжается",
        FundPhotoCardLayout.description,
        maxLines = 4,
    )
    // Each block is reserved at the larger of its alternatives: the money row or the
    // continuing-help text. On the next line, the urgent label or the wrapped "Сбор закончен"
    // title.
    val moneyBlock = remainingBlock.coerceAtLeast(descriptionBlock)
    val measuredOverlay = titleAndDetail +
        urgentBlock.coerceAtLeast(collectedTitleBlock) +
        moneyBlock +
        12.dp
    // For example, a 300dp width gives a 231dp photo area plus the measured overlay.
    width * 0.77f + measuredOverlay
}

/**
 * With prominent set, the text grows from 20/25sp to 26/32sp. The default sizes match the style
 * measured in fundCampaignPhotoHeight.
 */
@Composable
fun FundCollectionFinished(modifier: Modifier = Modifier, prominent: Boolean = false, color: Color = DorvoliaColors.ink) {
    Text(
        "Сбор закончен",
        modifier = modifier,
        fontSize = if (prominent) 26.sp else 20.sp,
        lineHeight = if (prominent) 32.sp else 25.sp,
        fontWeight = FontWeight.Bold,
        color = color,
    )
}

/**
 * The value is rounded to the nearest whole ruble before formatting. For example, 1234567.6
 * becomes 1 234 568 ₽, using the ru-RU grouping separator. roundToLong throws on NaN.
 */
fun moneyLabel(value: Double): String {
    val formatted = NumberFormat.getIntegerInstance(Locale.forLanguageTag("ru-RU"))
        .format(value.roundToLong())
    return "$formatted ₽"
}
