/*
 * Adds the fund overview to a lazy list: a totals card that is always present, then a requisites
 * card and a directory card once overview data has loaded. fundOverviewSections reads a
 * FundOverviewState and wires its callbacks into private composables. These share FundOverviewCard
 * and FundOverviewTitle for a common card look. The totals card chooses between a skeleton, the
 * loaded figures, an error and an unavailability note from the state's loading, data, error and
 * unavailable fields. Its grid measures the values to decide how many columns fit. The
 * "bank-details" link goes to the requisites card and is filtered out of the directory.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import ru.dorvolia.android.ui.loading.SkeletonLine
import ru.dorvolia.android.ui.theme.DorvoliaColors
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.fund.FundDirectoryLink
import ru.dorvolia.android.data.fund.FundOverview
import ru.dorvolia.android.data.fund.FundStatistic
import ru.dorvolia.android.ui.loading.SkeletonGroup
import ru.dorvolia.android.ui.theme.dorvoliaSerif

private val refreshStatisticsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Outlined.Refresh,
        "Обновить статистику фонда",
        tint = DorvoliaColors.goldInk
    )
}

private val skeletonLines: @Composable () -> Unit = {
    repeat(4) {
        SkeletonLine(
            height = 22.dp
        )
        Spacer(Modifier.height(16.dp))
    }
}

private val helpRegularlyLabel: @Composable RowScope.() -> Unit = {
    Text("Помогать регулярно", color = DorvoliaColors.goldInk)
}

private val russiaLabel: @Composable () -> Unit = {
    Text("Россия")
}

private val abroadLabel: @Composable () -> Unit = {
    Text("За рубежом")
}

fun LazyListScope.fundOverviewSections(
    state: FundOverviewState,
    onRefresh: () -> Unit,
    onSubscribe: () -> Unit,
    onLink: (FundDirectoryLink) -> Unit,
    onFeedback: (String) -> Unit
) {
    // Fixed keys tie each card to its own slot. The saveable state inside FundRequisites therefore
    // stays with that card when items are added to the list.
    item(key = "fund-totals") {
        FundOverviewCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                FundOverviewTitle("Пожертвования", Modifier.weight(1f))
                // Refresh is disabled while a load is running, so this button cannot start a
                // second, overlapping refresh.
                IconButton(onClick = onRefresh, enabled = !state.loading) {
                    Icon(Icons.Filled.Refresh, contentDescription = "Обновить")
                }
            }
            when {
                // The three 76 dp skeleton blocks appear only when there is no data yet and a load
                // is running. During a refresh with data already present, the old figures stay on
                // screen. With no data and no load running, neither branch matches, and only the
                // error text shows if there is one.
                state.data == null && state.loading -> SkeletonGroup {
                    repeat(3) {
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(76.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(DorvoliaColors.softSurface)
                        )
                    }
                }
                state.data != null -> FundDonationTotals(state.data, onSubscribe)
            }
            // The error is drawn below the figures rather than in place of them, so after a failed
            // refresh the last loaded totals remain visible.
            state.error?.let {
                Text(it, color = DorvoliaColors.muted, fontSize = 13.sp)
            }
            // The safe-call chain gives false when data or unavailable is null. Only an explicit
            // "totals" entry shows the notice.
            if (state.data?.unavailable?.contains("totals") == true) {
                Text(
                    "Суммы по периодам временно недоступны",
                    color = DorvoliaColors.muted,
                    fontSize = 13.sp
                )
            }
        }
    }

    val data = state.data
    // The requisites and directory cards are added to the list only after data is non-null.
    if (data != null) {
        item(key = "fund-bank-details") {
            FundRequisites(data, onLink, onFeedback)
        }
        item(key = "fund-directory") {
            // The "bank-details" link is dropped here because FundRequisites shows it as its own
            // button, so it appears in only one card.
            FundDirectory(data.links.filterNot { it.id == "bank-details" }, onLink)
        }
    }
}

@Composable
private fun FundOverviewCard(content: @Composable ColumnScope.() -> Unit) {
    // Padding placed before clip and background acts as an outer margin of 20 by 10 dp around the
    // rounded surface. The later 18 dp padding sits inside the surface, around the content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(22.dp))
            .background(DorvoliaColors.surface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content
    )
}

@Composable
private fun FundOverviewTitle(title: String, modifier: Modifier = Modifier) {
    Text(
        text = title,
        modifier = modifier,
        color = DorvoliaColors.ink,
        fontSize = 24.sp,
        lineHeight = 29.sp,
        fontFamily = dorvoliaSerif
    )
}

@Composable
private fun FundDonationTotals(overview: FundOverview, onSubscribe: () -> Unit) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val labelStyle = MaterialTheme.typography.bodyMedium.copy(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold
    )
    BoxWithConstraints {
        // The widest value is measured in the label style at its full 16 sp and converted to dp.
        // With no totals the width falls back to 0.
        val labelWidth = overview.totals.maxOfOrNull { statistic ->
            with(density) { textMeasurer.measure(statistic.value, labelStyle).size.width.toDp() }
        }?.value ?: 0f
        // The preferred cell width is the widest value plus 2 × 16 dp plus 2 dp. For example, a
        // 120 dp value gives 154 dp; with maxWidth 360 dp, (360 + 10) / 154 ≈ 2.4 truncates to 2.
        // With maxWidth 700 dp and a 100 dp value, 710 / 134 ≈ 5.3 gives 5, which is cut to 4. A
        // value wider than the screen still gets 1 column.
        val preferredStatisticWidth = labelWidth.dp + 2 * 16.dp + 2.dp
        // As many columns as the widest value fits, at most 2 on narrow screens and 4 otherwise
        val columns = ((maxWidth + 10.dp) / preferredStatisticWidth).toInt()
            .coerceIn(1, if (maxWidth < 600.dp) 2 else 4)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // chunked splits the totals into rows of up to columns entries, keeping list order. An
            // empty list produces no rows.
            overview.totals.chunked(columns).forEach { statistics ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each cell has weight 1, so the cells in a row share its width equally after
                    // the 10 dp gaps.
                    statistics.forEach { statistic ->
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 76.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(DorvoliaColors.softSurface)
                                .padding(12.dp)
                        ) {
                            Text(statistic.label, color = DorvoliaColors.muted, fontSize = 12.sp)
                            Spacer(Modifier.height(6.dp))
                            // autoSize shrinks a value from 16 sp in 0.5 sp steps down to 8 sp so
                            // it stays on one unwrapped line. The total with id "all" is drawn in
                            // the fund colour and the rest in ink.
                            BasicText(
                                text = statistic.value,
                                modifier = Modifier.fillMaxWidth(),
                                style = labelStyle.copy(
                                    color = if (statistic.id == "all") {
                                        DorvoliaColors.fund
                                    } else {
                                        DorvoliaColors.ink
                                    }
                                ),
                                softWrap = false,
                                maxLines = 1,
                                autoSize = TextAutoSize.StepBased(
                                    minFontSize = 8.sp,
                                    maxFontSize = 16.sp,
                                    stepSize = 0.5.sp
                                )
                            )
                        }
                    }
                    // The last row is padded with weighted spacers so its cells keep the same
                    // width as cells in full rows. For example, 3 totals in 2 columns give a
                    // second row of one cell plus one spacer.
                    repeat(columns - statistics.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
            // The today statistics follow the grid as full-width label and value rows.
            overview.today.forEach { statistic ->
                FundStatisticRow(statistic)
            }
            // This link calls onSubscribe, the same callback passed in to fundOverviewSections.
            TextButton(onClick = onSubscribe) {
                Text("Подробные итоги на сайте", color = DorvoliaColors.goldInk)
                Spacer(Modifier.width(4.dp))
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    null,
                    Modifier.size(16.dp),
                    DorvoliaColors.goldInk
                )
            }
        }
    }
}

@Composable
private fun FundStatisticRow(statistic: FundStatistic) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Text(statistic.label, color = DorvoliaColors.muted, fontSize = 12.sp, lineHeight = 17.sp)
        // The value is held to a single line with no wrapping. The detail line below appears only
        // when detail is non-null.
        Text(
            statistic.value,
            color = DorvoliaColors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 19.sp,
            softWrap = false,
            maxLines = 1
        )
        statistic.detail?.let {
            Text(it, color = DorvoliaColors.muted, fontSize = 11.sp, lineHeight = 15.sp)
        }
    }
}

@Composable
private fun FundRequisites(
    overview: FundOverview,
    onLink: (FundDirectoryLink) -> Unit,
    onFeedback: (String) -> Unit
) {
    // Both flags use rememberSaveable, so the open panel and the chosen origin survive
    // configuration changes. Inside the keyed lazy item they also survive the card scrolling out
    // of view.
    var showDetails by rememberSaveable { mutableStateOf(false) }
    var useAbroad by rememberSaveable { mutableStateOf(false) }

    FundOverviewCard {
        FundOverviewTitle("Реквизиты фонда")
        Text("Для банковского перевода", color = DorvoliaColors.muted, fontSize = 13.sp)
        TextButton(
            onClick = { showDetails = !showDetails },
            modifier = Modifier.testTag("fund-bank-toggle")
        ) {
            Text(
                if (showDetails) "Скрыть реквизиты" else "Показать и скопировать реквизиты",
                color = DorvoliaColors.goldInk
            )
        }
        // The origin chips and the bank details render only while showDetails is true.
        if (showDetails) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = !useAbroad,
                    onClick = { useAbroad = false },
                    label = { Text("Из РФ") }
                )
                // The abroad chip is offered only when the overview has abroad details. The Russia
                // chip is always present.
                if (overview.bankAbroad.isNotEmpty()) {
                    FilterChip(
                        selected = useAbroad,
                        onClick = { useAbroad = true },
                        label = { Text("Из-за рубежа") }
                    )
                }
            }
            // useAbroad picks which list of bank details FundBankDetails renders; the call also
            // passes onFeedback and a false flag.
            FundBankDetails(
                if (useAbroad) overview.bankAbroad else overview.bankRussia,
                onFeedback,
                false
            )
        }
        // Only the first link with id "bank-details" becomes a button here. It is the same link
        // that fundOverviewSections removes from the directory.
        overview.links.firstOrNull { it.id == "bank-details" }?.let { link ->
            TextButton(onClick = { onLink(link) }) {
                Text(link.title, color = DorvoliaColors.goldInk)
            }
        }
    }
}

@Composable
private fun FundDirectory(links: List<FundDirectoryLink>, onLink: (FundDirectoryLink) -> Unit) {
    FundOverviewCard {
        FundOverviewTitle("О работе фонда")
        // In each link row, clip comes before clickable so the touch ripple is rounded. Padding
        // comes after clickable, so the vertical padding is part of the tappable area. Rows are at
        // least 64 dp tall.
        links.forEach { link ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { onLink(link) }
                    .heightIn(min = 64.dp)
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    Text(
                        link.title,
                        color = DorvoliaColors.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Text(
                        link.description,
                        color = DorvoliaColors.muted,
                        fontSize = 11.sp,
                        lineHeight = 15.sp
                    )
                }
                Icon(
                    Icons.AutoMirrored.Filled.ArrowForward,
                    null,
                    Modifier.size(18.dp),
                    DorvoliaColors.goldInk
                )
            }
        }
    }
}
