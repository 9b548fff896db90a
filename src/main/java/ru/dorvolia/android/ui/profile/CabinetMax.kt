/*
 * Renders the Max bot section of the profile cabinet from a CabinetMax snapshot and turns taps
 * into CabinetCommand values passed to onCommand, never changing data itself. If the bot is not
 * configured, only a notice is shown. An unlinked user gets a link button. A linked user gets
 * topic switches, removable per-recipient news rows, a test send, and an unlink that must be
 * confirmed in a dialog. When busy is true, the pane's buttons and switches are disabled, but the
 * dialog's buttons are not.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.profile.CabinetCommand
import ru.dorvolia.android.data.profile.CabinetMax
import ru.dorvolia.android.data.profile.MaxAction

@Composable
fun CabinetMaxPane(data: CabinetMax, busy: Boolean, onCommand: (CabinetCommand) -> Unit) {
    // This is local UI state that survives recomposition. Only the unlink confirmation dialog
    // reads it.
    var showDialog by remember { mutableStateOf(false) }
    if (!data.configured) {
        Text("Бот Макс пока недоступен.")
        return
    }
    Text(
        when {
            // A null channelMasked leaves just the label followed by a trailing space.
            data.linked -> "Макс подключён ${data.channelMasked.orEmpty()}"
            data.pending -> "Откройте бота и нажмите Start, затем обновите статус здесь."
            else -> "Получайте рассылки и новости в Максе."
        },
    )
    if (!data.linked) {
        Button(onClick = { onCommand(CabinetCommand.Max(MaxAction.LINK)) }, enabled = !busy) {
            Text(if (data.pending) "Продолжить привязку" else "Подключить Макс")
        }
    } else {
        // Definitions flagged usesRecipients get no switch here. Subscribed keys with the
        // recipient prefix are listed below as separate rows instead.
        data.definitions.filterNot { it.usesRecipients }.forEach { topic ->
            Row(Modifier.fillMaxWidth()) {
                Column(Modifier.weight(1f).padding(end = 8.dp)) {
                    Text(topic.title, style = MaterialTheme.typography.bodyMedium)
                    Text(topic.hint, style = MaterialTheme.typography.bodySmall)
                }
                // Each toggle sends the whole new topic collection: with topics {a}, enabling b
                // sends {a, b}. data.topics is not changed locally, so the switch only moves once
                // new data arrives.
                Switch(
                    checked = topic.key in data.topics,
                    onCheckedChange = { enabled ->
                        onCommand(CabinetCommand.Topics(if (enabled) data.topics + topic.key else data.topics - topic.key))
                    },
                    enabled = !busy,
                )
            }
        }
        data.topics.filter { it.startsWith("fond_recipient_news:") }.forEach { topic ->
            Row(Modifier.fillMaxWidth()) {
                // The number shown is everything after the first colon, so
                // "fond_recipient_news:42" displays 42.
                Text("Новости подопечного №${topic.substringAfter(':')}", Modifier.weight(1f))
                TextButton(onClick = { onCommand(CabinetCommand.Topics(data.topics - topic)) }, enabled = !busy) {
                    Text("Удалить")
                }
            }
        }
        TextButton(onClick = { onCommand(CabinetCommand.Max(MaxAction.TEST)) }, enabled = !busy) {
            Text("Отправить тест")
        }
        // Unlinking only opens the dialog; the UNLINK command is sent from its confirm button.
        TextButton(onClick = { showDialog = true }, enabled = !busy) { Text("Отключить Макс") }
    }
    // Confirming closes the dialog before sending UNLINK. Dismissing or cancelling only closes it.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showDialog = false
                    onCommand(CabinetCommand.Max(MaxAction.UNLINK))
                }) { Text("Отключить Макс") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Отмена") } },
            title = { Text("Отключить Макс?") },
            text = { Text("Макс перестанет принимать доставки. Если канал был активен, он уйдёт в паузу.") },
        )
    }
}
