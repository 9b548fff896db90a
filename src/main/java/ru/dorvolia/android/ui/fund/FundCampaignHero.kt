/*
 * Renders the wide-layout hero for a fund campaign, with a photo gallery and donation controls on
 * the left and the heading and overview on the right. FundCampaignWideHero places
 * FundCampaignGallery in a fixed-width column and gives the remaining width to FundCampaignHeading
 * and FundCampaignOverview. User actions leave only through callbacks: onImage receives the tapped
 * photo URL, onDonate receives an amount and a recurring flag, and onLink, saveActions and onStory
 * are passed through unchanged.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.dorvolia.android.data.fund.FundCampaignDetail
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Lays out the two-column hero and passes each callback straight to the child that uses it, so
 * every action is handled by the caller.
 */
@Composable
fun FundCampaignWideHero(
    page: FundCampaignDetail,
    onDonate: (Int, Boolean) -> Unit,
    onImage: (String) -> Unit,
    onLink: (String?) -> Unit,
    saveActions: @Composable () -> Unit = {},
    onStory: (() -> Unit)? = null
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top
    ) {
        // The gallery gets a fixed 220dp width and a 330dp image height, which overrides the
        // gallery's 310dp default.
        FundCampaignGallery(page, onImage, onDonate, Modifier.width(220.dp), 330.dp)
        // weight(1f) gives this column whatever width is left after the 220dp gallery and the 24dp
        // gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            FundCampaignHeading(page)
            FundCampaignOverview(page, onLink, saveActions, onStory)
        }
    }
}

/**
 * Shows a swipeable photo pager and, when the campaign accepts donations, a main donate button,
 * quick-amount chips and a monthly button, all reporting through onDonate.
 */
@Composable
fun FundCampaignGallery(
    page: FundCampaignDetail,
    onImage: (String) -> Unit,
    onDonate: (Int, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    imageHeight: androidx.compose.ui.unit.Dp = 310.dp
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                    // With an empty gallery, neither the pager nor the counter is composed, but
                    // the donation block below still appears.
                    if (page.gallery.isNotEmpty()) {
                        // The pager starts on the first photo, and its page-count lambda reads the
                        // current gallery size.
                        val pager = rememberPagerState(0) { page.gallery.size }
                        HorizontalPager(pager, pageSpacing = 10.dp) { index ->
                            AsyncImage(page.gallery[index], "Фото ${index + 1} из ${page.gallery.size}", modifier = Modifier.fillMaxWidth().height(imageHeight).testTag("fund-photo").clip(RoundedCornerShape(22.dp)).background(DorvoliaColors.fundSurface).clickable { onImage(page.gallery[index]) }, contentScale = ContentScale.Crop)
                        }
                        // The counter appears only for two or more photos. currentPage is
                        // zero-based, so the second of three photos shows "2 / 3".
                        if (page.gallery.size > 1) Text("${pager.currentPage + 1} / ${page.gallery.size} · Нажмите, чтобы увеличить", color = DorvoliaColors.ink, fontSize = 12.sp, lineHeight = 17.sp)
                    }
                    // All donation controls are hidden unless the campaign reports canDonate.
                    if (page.campaign.canDonate) {
                        // The main button always requests a one-off donation of 1_000.
                        Button(onClick = { onDonate(1_000, false) }, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag("fund-donate"), shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = DorvoliaColors.gold, contentColor = DorvoliaColors.onGold)) { Icon(Icons.Default.FavoriteBorder, null); Spacer(Modifier.width(8.dp)); Text("Поддержать мечту") }
                        // The campaign's quick amounts are merged with fixed amounts, deduplicated
                        // and sorted ascending. For example, [500, 1000, 2000] becomes 500, 1000,
                        // 1500, 2000, 3000, 5000. Each chip requests a one-off donation of its own
                        // amount.
                        LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) { items((page.campaign.donation.quickAmounts + listOf(1_500, 2_000, 3_000, 5_000)).distinct().sorted()) { amount -> TextButton(onClick = { onDonate(amount, false) }, contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 9.dp)) { Text(moneyLabel(amount.toDouble()), color = DorvoliaColors.ink, fontSize = 12.sp) } } }
                        // The monthly button always passes 1_000 with the recurring flag set to
                        // true.
                        OutlinedButton(onClick = { onDonate(1_000, true) }, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp).testTag("fund-recurring"), shape = RoundedCornerShape(16.dp)) { Icon(Icons.Default.Repeat, null); Spacer(Modifier.width(8.dp)); Text("Ежемесячная поддержка") }
                    }
                }
}
