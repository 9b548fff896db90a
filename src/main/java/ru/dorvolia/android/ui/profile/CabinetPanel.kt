/*
 * Draws the cabinet screen from a CabinetState: filter chips pick a CabinetSection, and that
 * section's CabinetPanel decides between a skeleton, an error line and a typed pane. Every user
 * action goes back through CabinetViewModel methods, so the composable keeps no state of its own.
 * commandBusy blocks actions that all sections share.
 */
package ru.dorvolia.android.ui.profile

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.profile.CabinetData
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.profile.CabinetDonations
import ru.dorvolia.android.data.profile.CabinetMailings
import ru.dorvolia.android.data.profile.CabinetMax
import ru.dorvolia.android.data.profile.CabinetSection
import ru.dorvolia.android.data.profile.CabinetSubscriptions
import ru.dorvolia.android.ui.loading.DirectorySkeleton
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Load state for one section. The skeleton shows only while loading with no data, so data already
 * held stays on screen during a reload.
 */
data class CabinetPanel(
    val data: CabinetData? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val failure: ApiResult.Failure? = null,
    val failedOffset: Int = 0
)

@Composable
fun CabinetPanel(
    state: CabinetState,
    model: CabinetViewModel,
    onOpen: (String) -> Unit,
    onFund: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Моя помощь и подписки", style = MaterialTheme.typography.titleLarge)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Chips are keyed by enum name, so each chip keeps its identity.
            items(CabinetSection.entries, key = CabinetSection::name) { value ->
                FilterChip(selected = state.section == value, onClick = { model.select(value) }, label = {
                    Text(when (value) {
                        CabinetSection.DONATIONS -> "Донаты"
                        CabinetSection.SUBSCRIPTIONS -> "Подписки"
                        CabinetSection.MAILINGS -> "Рассылки"
                        CabinetSection.MAX -> "MAX"
                    })
                })
            }
        }

        // A section with no entry yet falls back to an idle panel with no data and no error.
        val panel = state.panels[state.section] ?: CabinetPanel()
        RetryOnConnection(
            failure = panel.failure,
            loading = panel.loading || state.commandBusy,
            key = state.owner to state.section,
            retry = model::recoverRead,
        )
        if (panel.loading && panel.data == null) DirectorySkeleton(count = 3)
        panel.error?.let { Text(it, color = DorvoliaColors.error, style = MaterialTheme.typography.bodySmall) }
        // Only the donations pane gets panel.loading and moreDonations. The other panes get
        // commandBusy and execute. Null data draws nothing.
        when (val data = panel.data) {
            is CabinetDonations -> CabinetDonationsPane(data, panel.loading, model::moreDonations, onOpen, onFund)
            is CabinetSubscriptions -> CabinetSubscriptionsPane(data, state.commandBusy, model::execute, onOpen, onFund)
            is CabinetMailings -> CabinetMailingsPane(data, state.commandBusy, model::execute, onOpen)
            is CabinetMax -> CabinetMaxPane(data, state.commandBusy, model::execute)
            null -> Unit
        }
        state.notice?.let { Text(it, color = DorvoliaColors.ink, style = MaterialTheme.typography.bodySmall) }
        // Refresh is off while the section loads or a command runs.
        TextButton(model::refresh, enabled = !panel.loading && !state.commandBusy) {
            Text(if (panel.loading) "Обновляем…" else "Обновить")
        }
    }
}
