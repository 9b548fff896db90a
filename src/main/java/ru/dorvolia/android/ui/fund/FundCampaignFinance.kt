/*
 * Renders a fund campaign's money summary and its collapsible donation statistics as Compose
 * cards, reading only the nullable fields of a FundCampaignDetail. Each block is emitted only when
 * its value is present, so absent data leaves no empty labels. Both screens build their cells from
 * FundDetailMetric, which stacks a dimmed label over a large value and takes a caller modifier so
 * rows can share width by weight. The statistics section keeps its open or closed state per
 * campaign id.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.fund.FundCampaignDetail
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun FundCampaignFinance(page: FundCampaignDetail) {
    val money = page.campaign.money
    Column(
        modifier =
            androidx.compose.ui.Modifier
                .fillMaxWidth()
                .background(DorvoliaColors.fundSurface, RoundedCornerShape(18.dp))
                .padding(16.dp),
        verticalArrangement =
            androidx.compose.foundation.layout.Arrangement
                .spacedBy(10.dp),
    ) {
        Row(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            horizontalArrangement =
                androidx.compose.foundation.layout.Arrangement
                    .spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both metrics take weight 1f, so together they split the row in half; if only one is
            // present it fills the whole width.
            money.collected?.let {
                FundDetailMetric(
                    "Собрано",
                    fundExactMoney(it),
                    androidx.compose.ui.Modifier
                        .weight(1f),
                )
            }
            money.need?.let {
                FundDetailMetric(
                    "Требуется",
                    fundExactMoney(it),
                    androidx.compose.ui.Modifier
                        .weight(1f),
                )
            }
        }
        // The bar is dropped for finished campaigns even when a percent exists; the percent is
        // scaled to a fraction and clamped, so 135 becomes 1.35 and then shows as a full bar of
        // 1.0, while a negative value shows as empty.
        money.progressPercent?.takeIf { !page.campaign.isFinished }?.let { progress ->
            LinearProgressIndicator(
                progress = { (progress / 100.0).toFloat().coerceIn(0f, 1f) },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth().height(5.dp),
                color = DorvoliaColors.fund,
                trackColor = DorvoliaColors.fundSurface,
            )
        }
        // Only a positive remaining amount on an unfinished campaign is shown, so zero or overpaid
        // balances hide the line.
        money.remaining?.takeIf { it > 0.0 && !page.campaign.isFinished }?.let {
            FundDetailMetric("Осталось собрать", fundExactMoney(it))
        }
        money.submitted?.takeIf { it > 0.0 }?.let {
            Text(
                "Расходы и переводы: ${fundExactMoney(it)}",
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
fun FundCampaignStatistics(page: FundCampaignDetail) {
    val stats = page.stats
    // Pairs are kept in this fixed order and null statistics are dropped by listOfNotNull, so
    // later entries move up to fill the gaps.
    val entries =
        listOfNotNull(
            stats.participants?.let { "Участников сбора" to it.toString() },
            stats.payments?.let { "Пожертвований" to it.toString() },
            stats.maxDonation?.let { "Самое большое пожертвование" to fundExactMoney(it) },
            stats.averageDonation?.let { "Среднее пожертвование" to fundExactMoney(it) },
            stats.last7dCount?.let { "Пожертвований за 7 дней" to it.toString() },
            stats.last7dSum?.let { "Сумма за 7 дней" to fundExactMoney(it) },
        )
    // With no statistics at all, nothing is drawn, not even the toggle header.
    if (entries.isEmpty()) return
    // Keying on the campaign id resets the section to collapsed when another campaign is shown,
    // while saveable state keeps it open across configuration changes for the same one.
    var expanded by rememberSaveable(page.campaign.id) { mutableStateOf(false) }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        TextButton(
            onClick = { expanded = !expanded },
            contentPadding = PaddingValues(0.dp),
        ) {
            Text(
                text = if (expanded) "Помощь в цифрах −" else "Помощь в цифрах +",
                color = DorvoliaColors.ink,
                fontSize = 22.sp,
                fontFamily = dorvoliaSerif,
            )
        }
        if (expanded) {
            // Entries are laid out two per row; five entries give rows of two, two and one.
            entries.chunked(2).forEach { rowEntries ->
                Row(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                    horizontalArrangement =
                        androidx.compose.foundation.layout.Arrangement
                            .spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowEntries.forEach { (label, value) ->
                        FundDetailMetric(
                            label,
                            value,
                            androidx.compose.ui.Modifier
                                .weight(1f),
                        )
                    }
                    // A lone last entry gets a weighted spacer beside it, so it keeps half the
                    // width like the cells above instead of stretching across the row.
                    if (rowEntries.size == 1) {
                        Spacer(
                            androidx.compose.ui.Modifier
                                .weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * The label is drawn at 80 percent opacity above the value; any weight or padding comes only from
 * the caller's modifier, and the default modifier adds no sizing.
 */
@Composable
fun FundDetailMetric(
    label: String,
    value: String,
    modifier: androidx.compose.ui.Modifier = androidx.compose.ui.Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement =
            androidx.compose.foundation.layout.Arrangement
                .spacedBy(4.dp),
    ) {
        Text(
            text = label,
            color = DorvoliaColors.ink.copy(alpha = 0.8f),
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Text(
            text = value,
            color = DorvoliaColors.ink,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}
