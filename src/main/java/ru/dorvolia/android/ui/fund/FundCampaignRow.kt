package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.fund.FundCampaign

/**
 * One row of campaign cards, each 1/columns of the width minus the 10dp gaps; a short row is
 * padded with spacers so its cards keep the same width.
 */
@Composable
fun FundCampaignRow(
    campaigns: List<FundCampaign>,
    columns: Int,
    imageHeight: Dp,
    open: (campaignId: Long) -> Unit,
    modifier: Modifier = Modifier,
    openQuick: (FundCampaign) -> Unit,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        for (campaign in campaigns) {
            FundCampaignCard(
                campaign = campaign,
                modifier = Modifier.weight(1f),
                photoHeight = imageHeight,
                onClick = { open(campaign.id) },
                onDonate = { openQuick(campaign) },
            )
        }
        repeat(columns - campaigns.size) { Spacer(Modifier.weight(1f)) }
    }
}
