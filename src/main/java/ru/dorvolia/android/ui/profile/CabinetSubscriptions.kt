/*
 * Renders the list of recurring support items and a confirmation dialog for changing an item's
 * amount or period, cancelling it or reactivating it. CabinetSubscriptionsPane keeps one nullable
 * pair of item and action as dialog state. Each card button sets that pair, and SubscriptionDialog
 * is shown while it is non-null. The dialog keeps its own draft amount and period and builds a
 * CabinetCommand.Recurring on confirm. The pane then clears the dialog state before passing the
 * command to onCommand.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.profile.CabinetCommand
import ru.dorvolia.android.data.profile.CabinetSubscription
import ru.dorvolia.android.data.profile.CabinetSubscriptions
import ru.dorvolia.android.data.profile.RecurringAction
import ru.dorvolia.android.data.profile.cabinetPeriodLabel
import ru.dorvolia.android.data.profile.cabinetPeriods
import ru.dorvolia.android.ui.theme.DorvoliaColors
import androidx.compose.foundation.layout.RowScope

/** Regular support list with amount, period, cancel and reactivate actions. */
@Composable
fun CabinetSubscriptionsPane(
    data: CabinetSubscriptions,
    busy: Boolean,
    onCommand: (CabinetCommand) -> Unit,
    onOpen: (String) -> Unit,
    onFund: () -> Unit,
) {
    // Only one dialog can be open at a time. The pair records which subscription and which action
    // it targets, and null means no dialog is shown.
    var dialog by remember { mutableStateOf<Pair<CabinetSubscription, RecurringAction>?>(null) }
    // An empty list shows placeholder text and a button that calls onFund. The forEach below then
    // draws no cards.
    if (data.items.isEmpty()) {
        Text("Регулярной помощи пока нет.", style = MaterialTheme.typography.bodyMedium)
        TextButton(onClick = onFund) { Text("Поддержать проект") }
    }
    data.items.forEach { item ->
        key(item.id) {
            CabinetItem {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(cabinetMoney(item.amount), style = MaterialTheme.typography.titleLarge)
                    Text(
                        if (item.active) "Активна" else "Остановлена",
                        color = if (item.active) DorvoliaColors.fund else DorvoliaColors.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                CabinetRecipient(item.recipientId, item.recipientTitle, onOpen)
                Text(cabinetPeriodLabel(item.period), style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Обновлено ${cabinetDate(item.updatedAt)}",
                    color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Amount and period edits are offered only for active items, so a stopped item
                    // shows just the reactivate button.
                    if (item.active) {
                        TextButton(onClick = { dialog = item to RecurringAction.AMOUNT }, enabled = !busy) { Text("Изменить сумму") }
                        TextButton(onClick = { dialog = item to RecurringAction.PERIOD }, enabled = !busy) { Text("Изменить период") }
                    }
                    TextButton(
                        onClick = {
                            dialog = item to if (item.active) RecurringAction.CANCEL else RecurringAction.REACTIVATE
                        },
                        enabled = !busy,
                    ) {
                        Text(
                            if (item.active) "Отменить" else "Возобновить",
                            color = if (item.active) DorvoliaColors.error else DorvoliaColors.fund,
                        )
                    }
                }
            }
        }
    }
    // Destructures the pair. onConfirm sets dialog to null before forwarding, so the dialog closes
    // before the caller handles the command.
    dialog?.let { (item, action) ->
        SubscriptionDialog(
            subscription = item,
            action = action,
            onDismiss = { dialog = null },
            onConfirm = { command -> dialog = null; onCommand(command) },
        )
    }
}

@Composable
private fun SubscriptionDialog(
    subscription: CabinetSubscription,
    action: RecurringAction,
    onDismiss: () -> Unit,
    onConfirm: (CabinetCommand.Recurring) -> Unit,
) {
    // The draft starts from the current amount converted through toLong. Because remember is keyed
    // on id and action, opening the dialog for another item or action resets the draft.
    var amount by remember(subscription.id, action) { mutableStateOf(subscription.amount.toLong().toString()) }
    var period by remember(subscription.id, action) {
        // Picks the cabinetPeriods key whose label equals the label of the subscription's period,
        // so any stored value that shows the same label still preselects a radio. With no match,
        // "everyMonth" is used.
        mutableStateOf(cabinetPeriods.keys.firstOrNull { cabinetPeriodLabel(it) == cabinetPeriodLabel(subscription.period) } ?: "everyMonth")
    }
    // Only the AMOUNT action is validated. The text must parse as a Long from 1 to 999999, so ""
    // or "0" disables confirm, while every other action always allows it.
    val amountOk = action != RecurringAction.AMOUNT || amount.toLongOrNull() in 1L..999999L
    // The confirm command always carries both drafts, even for cancel or reactivate. The amount is
    // null when the text does not parse, and the period is the currently selected key.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onConfirm(CabinetCommand.Recurring(subscription.id, action, amount.toLongOrNull(), period)) },
                enabled = amountOk,
            ) { Text(if (action == RecurringAction.CANCEL) "Отменить подписку" else "Подтвердить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Не сейчас") } },
        title = {
            Text(
                when (action) {
                    RecurringAction.CANCEL -> "Отменить регулярную помощь?"
                    RecurringAction.REACTIVATE -> "Возобновить регулярную помощь?"
                    RecurringAction.AMOUNT -> "Сумма регулярной помощи"
                    RecurringAction.PERIOD -> "Как часто помогать"
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(subscription.recipientTitle)
                when (action) {
                    RecurringAction.CANCEL -> Text("Будущие списания по этой подписке остановятся. Позже её можно возобновить.")
                    RecurringAction.REACTIVATE -> Text(
                        "Будут возобновлены регулярные списания: ${cabinetMoney(subscription.amount)}, ${cabinetPeriodLabel(subscription.period).lowercase()}.",
                    )
                    // Input keeps only digits and at most six of them. For example, pasting "1 200
                    // 000" yields "1200000", which is cut to "120000", so length alone keeps the
                    // value within amountOk's upper bound.
                    RecurringAction.AMOUNT -> OutlinedTextField(
                        amount,
                        { amount = it.filter(Char::isDigit).take(6) },
                        label = { Text("Сумма") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // Each period renders a radio button and a text button that both set the same
                    // draft, so tapping the label also selects the option.
                    RecurringAction.PERIOD -> cabinetPeriods.forEach { (value, label) ->
                        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            RadioButton(selected = value == period, onClick = { period = value })
                            TextButton(onClick = { period = value }) { Text(label) }
                        }
                    }
                }
                // The note about applying to future charges appears only for the two edit actions,
                // not for cancel or reactivate.
                if (action == RecurringAction.AMOUNT || action == RecurringAction.PERIOD) {
                    Text("Изменение применяется к следующим списаниям.", style = MaterialTheme.typography.bodySmall)
                }
            }
        },
    )
}

private val supportFund: @Composable RowScope.() -> Unit = { Text("Поддержать фонд") }

private val sum: @Composable RowScope.() -> Unit = { Text("Сумма") }

private val period: @Composable RowScope.() -> Unit = { Text("Период") }

/**
 * States the same 1 to 999 999 range that amountOk enforces for the amount field.
 */
private val priceRange: @Composable () -> Unit = { Text("От 1 до 999 999 ₽") }

private val back: @Composable RowScope.() -> Unit = { Text("Назад") }
