/*
 * Draws one row of a grid-style lazy list from campaigns already split into rows. invoke picks the
 * inner list for the given index and gives each campaign an equal-weight card. Opening a card
 * sends its id to onCampaign. Donating writes the campaign into the shared donationDelegate state
 * for whoever reads it.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.fund.FundCampaign

// Lazy list item that lays out one chunk of campaigns as a row of equally wide cards.
class CampaignRowItem(
    private val items: List<List<FundCampaign>>,
    private val columns: Int,
    private val photoHeight: Dp,
    private val onCampaign: (Long) -> Unit,
    private val donationDelegate: MutableState<FundCampaign?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The index must be valid for items; an out-of-range index throws.
        val row = items[i]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With columns = 3 and a two-item row, two cards and one spacer each get a third of
            // the width, minus gaps. A row longer than columns gets no spacers.
            for (c in row) {
                // Each lambda captures this loop's c, so every card reports its own campaign.
                FundCampaignCard(
                    campaign       = c,
                    modifier       = Modifier.weight(1f),
                    photoHeight    = photoHeight,
                    onClick        = { onCampaign(c.id) },
                    onDonate       = { donationDelegate.value = c },
                )
            }
            // Pad short rows with invisible weighted spacers so cards keep equal width.
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
