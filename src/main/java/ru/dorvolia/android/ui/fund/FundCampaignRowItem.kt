/*
 * Draws one row of campaign cards from a list already split into rows, for use as a lazy list
 * item. Cards share the row width equally. Clicking a card reports the campaign id, and donating
 * stores that campaign in the shared mutable state for other code to observe.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.fund.FundCampaign

class FundCampaignRowItem(
    private val items: List<List<FundCampaign>>,
    private val columns: Int,
    private val photoHeight: Dp,
    private val onCampaign: (campaignId: Long) -> Unit,
    private val campaignDonation: MutableState<FundCampaign?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the list lookup throws.
        val rowItems = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for (campaign in rowItems) {
                FundCampaignCard(
                    campaign = campaign,
                    modifier = Modifier.weight(1f),
                    photoHeight = photoHeight,
                    onClick = { onCampaign(campaign.id) },
                    onDonate = { campaignDonation.value = campaign },
                )
            }
            // Fill the rest of an incomplete row so cards keep the same width
            repeat(columns - rowItems.size) {
                Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
}
