/*
 * Renders a horizontally scrolling row of selectable donation payment cards, one for each provider
 * string. Tapping a card passes its string to onSelect. The caller keeps the selection and passes
 * it back as selectedProvider, which decides the highlighted card. The enabled flag switches all
 * cards on or off together, and test tags built from the provider strings let UI tests find the
 * row and each card.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Карточки способов оплаты в одну строку.
 */
@Composable
internal fun DonationPaymentMethods(
    providers: List<String>,
    selectedProvider: String?,
    onSelect: (String) -> Unit,
    enabled: Boolean,
) {
    // The config's order is the left-to-right order of the cards. A `selectedProvider` that
    // matches none of them leaves every card unhighlighted.
    val methods = providers

    // The row scrolls horizontally once the cards, each at least 96dp wide with 10dp gaps, no
    // longer fit the full width.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("donation-methods-row"),
        contentPadding = PaddingValues(horizontal = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Items are keyed by position, so a provider listed twice gives two cards, and both are
        // highlighted when it is selected.
        items(methods) { method ->
            val isSelected = selectedProvider == method
            // Selection is shown by a 2dp accent border instead of a faint 1dp one and is also
            // exposed as the selected semantics state. Tapping a card that is already selected
            // still calls onSelect.
            Surface(
                onClick = { onSelect(method) },
                enabled = enabled,
                modifier = Modifier
                    .widthIn(min = 96.dp)
                    .testTag("donation-method-$method")
                    .semantics { this.selected = isSelected },
                shape = RoundedCornerShape(16.dp),
                color = DorvoliaColors.surface,
                border = BorderStroke(
                    width = if (isSelected) 2.dp else 1.dp,
                    color = if (isSelected) DonationPalette.accent else DorvoliaColors.muted.copy(alpha = 0.18f),
                ),
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = providerName(method),
                        style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
                        color = if (isSelected) DonationPalette.accent else DorvoliaColors.ink,
                    )
                    // The "+0%" line appears only for the exact, case-sensitive ids "sbp" and
                    // "uniteller", so "SBP" gets no note.
                    if (method == "sbp" || method == "uniteller") {
                        Text(
                            text = "+0%",
                            style = MaterialTheme.typography.labelSmall,
                            color = DorvoliaColors.muted,
                        )
                    }
                }
            }
        }
    }
}
