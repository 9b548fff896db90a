/*
 * Renders a rail of donation groups in which each card has a toggle that opens a dropdown of that
 * group's payments, with group-level loading, error and paging controls below the rail. The caller
 * owns all data: a panel of groups and a map of payment panels keyed by group key come in as
 * parameters, and every load, page or retry request goes back out through the callbacks. Only each
 * dropdown's open state is held here, saved per rail and group. Each group becomes a HomeItem for
 * MineCardRail, and DonationHistoryPaymentRow draws one payment inside an open dropdown.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.profile.DonationHistoryGroup
import ru.dorvolia.android.data.profile.DonationHistoryPayment
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.profile.cabinetDate
import ru.dorvolia.android.ui.profile.cabinetMoney
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Both a card tap and any HomeContentAction resolve to onOpen with the same group, so the action
 * itself is ignored. A group with no entry in payments is shown as an empty default panel until
 * the caller supplies one.
 */
@Composable
fun DonationHistoryRail(
    groups: DonationHistoryPanel<DonationHistoryGroup>,
    payments: Map<String, DonationHistoryPanel<DonationHistoryPayment>>,
    inset: Dp,
    cardWidth: Dp,
    railKey: String,
    onOpen: (DonationHistoryGroup) -> Unit,
    onExpand: (DonationHistoryGroup) -> Unit,
    onMoreGroups: () -> Unit,
    onRetryGroups: () -> Unit,
    onMorePayments: (DonationHistoryGroup) -> Unit,
    onRetryPayments: (DonationHistoryGroup) -> Unit,
) {
    // The model maps each group to a HomeItem, and webUrl is null when the group has no
    // recipientId (recipientId 42 gives "/fond/blago/42/"). The trailing lambda receives a group
    // and builds its payment toggle and dropdown.
    MineCardRail(
        entries = groups.items,
        inset = inset,
        cardWidth = cardWidth,
        railKey = railKey,
        key = DonationHistoryGroup::key,
        model =
        {
            HomeItem(
                id = "donation:${it.key}",
                section = "fond",
                title = it.title,
                subtitle = cabinetMoney(it.totalAmount),
                description = null,
                imageUrl = it.imageUrl,
                webUrl = it.recipientId?.let { id -> "/fond/blago/$id/" },
                badge = "Вы помогли",
                date = null,
                type = null,
            )
        },
        onOpen = onOpen,
        onAction = { group, _: HomeContentAction -> onOpen(group) },
        compact = true,
        showDescription = false,
    ) { group ->
        var expanded by rememberSaveable(railKey, group.key) { mutableStateOf(false) }
        // The saveable expanded flag is keyed by railKey and group.key, so two rails showing the
        // same group keep separate open states. The fallback panel is created fresh on every
        // recomposition until the caller adds an entry.
        val panel = payments[group.key] ?: DonationHistoryPanel()
        // Payments are requested the first time the group is expanded.
        LaunchedEffect(expanded, panel.loaded) { if (expanded && !panel.loaded) onExpand(group) }
        // Passes this group's failure, loading and expanded state, with a key scoped to both rail
        // and group, and gives onRetryPayments as the retry action for this group only.
        RetryOnConnection(panel.failure, panel.loading, expanded, "$railKey:${group.key}") { onRetryPayments(group) }

        Box(Modifier.fillMaxWidth().padding(top = 6.dp)) {
            // The button flips expanded, and the dropdown's dismiss sets it back to false, so one
            // state drives the icon, the semantics and the menu.
            Button(
                onClick = { expanded = !expanded },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("donation-history-toggle:${group.key}")
                        .semantics {
                            // Screen readers get the title, payment count and total in one label
                            // instead of the short visible text.
                            contentDescription = "Пожертвования «${group.title}»: ${group.count}, всего ${cabinetMoney(group.totalAmount)}"
                            stateDescription = if (expanded) "Список открыт" else "Список закрыт"
                        },
                shape = RoundedCornerShape(14.dp),
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = DorvoliaColors.gold,
                        contentColor = DorvoliaColors.onGold,
                    ),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 8.dp),
            ) {
                // weight(1f) gives the label all remaining width, which pushes the icon to the end
                // of the button.
                Text("Помощь: ${group.count}", modifier = Modifier.weight(1f), fontSize = 11.sp)
                Icon(if (expanded) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, Modifier.size(28.dp))
            }
            // Sharing the Box with the button anchors the menu to the toggle.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                shape = RoundedCornerShape(18.dp),
                containerColor = DorvoliaColors.menuSurface,
                border = BorderStroke(1.dp, DorvoliaColors.border),
            ) {
                // The fixed 296×380 size gives the inner LazyColumn a bounded height, which a lazy
                // list nested in a menu needs. The list's weight(1f) then fills whatever is left
                // below the header and divider.
                Column(Modifier.width(296.dp).height(380.dp)) {
                    Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                        Text(
                            group.title,
                            color = DorvoliaColors.ink,
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "Всего ${cabinetMoney(group.totalAmount)} · платежей: ${group.count}",
                            color = DorvoliaColors.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    HorizontalDivider(color = DorvoliaColors.border)
                    LazyColumn(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .weight(1f)
                                .testTag("donation-history-payments:${group.key}"),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Rows are keyed by payment id so they keep their identity as pages are
                        // appended. Ids must be unique across all loaded pages, because LazyColumn
                        // rejects duplicate keys.
                        items(panel.items, key = DonationHistoryPayment::id) { DonationHistoryPaymentRow(it) }
                        // Shown only once a load has finished with no items, so it does not flash
                        // before the first request.
                        if (panel.loaded && panel.items.isEmpty()) item { Text("История платежей пуста") }
                        if (panel.loading) item { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
                        // The error row has its own retry button that calls onRetryPayments for
                        // this group. It can appear together with the spinner if the panel is both
                        // loading and failed.
                        panel.failure?.let { error ->
                            item {
                                Text(error.message, color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall)
                                TextButton(onClick = { onRetryPayments(group) }) { Text("Повторить") }
                            }
                        }
                        // The paging button is hidden while a failure is shown, so retry comes
                        // first. It is disabled during a load so the same page is not requested
                        // twice. For example, with hasMore true, failure null and loading true, it
                        // is visible but disabled.
                        if (panel.hasMore && panel.failure == null) {
                            item {
                                TextButton(onClick = { onMorePayments(group) }, enabled = !panel.loading) {
                                    Text("Ещё пожертвования")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Group paging follows the same pattern as payments, drawn under the rail and indented by
    // inset to line up with the cards.
    Column(Modifier.padding(horizontal = inset)) {
        if (groups.loading) {
            LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 8.dp), color = DorvoliaColors.gold)
        }
        groups.failure?.let { error ->
            Text(error.message, color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetryGroups) { Text("Повторить") }
        }
        // As with payments, a failure hides "more" until retry succeeds, and loading disables it.
        if (groups.hasMore && groups.failure == null) {
            TextButton(onClick = onMoreGroups, enabled = !groups.loading) { Text("Ещё благие цели") }
        }
    }
}

/**
 * Draws one payment as a card: amount and date on one row, then a recurring or one-time label, an
 * optional separated tag and an optional description.
 */
@Composable
private fun DonationHistoryPaymentRow(payment: DonationHistoryPayment) {
    Surface(shape = RoundedCornerShape(14.dp), color = DorvoliaColors.softSurface) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag("donation-history-payment:${payment.id}")
                    .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The weighted amount fills the row, so the date sits at the right edge at its natural
            // width.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = cabinetMoney(payment.amount),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    color = DorvoliaColors.ink,
                )
                Text(
                    text = cabinetDate(payment.date),
                    color = DorvoliaColors.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Text(
                text = if (payment.recurring) "Регулярное пожертвование" else "Разовое пожертвование",
                color = DorvoliaColors.fund,
                style = MaterialTheme.typography.labelMedium,
            )
            // The tag is added only for separated payments, and a payment that is not separated
            // shows no placeholder.
            if (payment.separated) {
                Text(
                    text = "Разделено",
                    color = DorvoliaColors.goldInk,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // A null description adds no row, so the card shrinks to three lines of content.
            payment.description?.let {
                Text(text = it, color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
