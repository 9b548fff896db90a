/*
 * Renders a user's mailing subscriptions as cards with per-channel toggle chips, followed by a
 * list of already received issues. Every subscription change goes out through onCommand as a
 * CabinetCommand.Mailing carrying the mailing id, a channel key and the wanted state. While busy
 * is true the subscription controls are disabled. Tapping an issue hands onOpen an absolute
 * address built from the delivery's relative path.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.profile.CabinetCommand
import ru.dorvolia.android.data.profile.CabinetMailings
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun CabinetMailingsPane(
    data: CabinetMailings,
    busy: Boolean,
    onCommand: (CabinetCommand) -> Unit,
    onOpen: (String) -> Unit,
) {
    // The empty-list notice only replaces the cards; the received-issues section below still
    // renders on its own.
    if (data.items.isEmpty()) Text("Сейчас нет активных рассылок.")
    data.items.forEach { mailing ->
        CabinetItem {
            Text(mailing.title, style = MaterialTheme.typography.titleMedium)
            mailing.description?.let { Text(it, color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall) }
            Text("Раз в ${mailing.periodicityDays} дн. · Выпусков: ${mailing.issueCount}", style = MaterialTheme.typography.labelSmall)
            // Shown while the email subscription waits for confirmation from the letter.
            if (mailing.emailPending) {
                Text(
                    "Подтвердите подписку по ссылке в письме.",
                    color = DorvoliaColors.goldInk,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chip never flips itself; it sends the opposite of the current state and only
                // changes once new data arrives, e.g. emailActive true sends Mailing(id, "email",
                // false). While emailPending, the label offers to resend the letter, but the click
                // still sends !emailActive.
                FilterChip(
                    selected = mailing.emailActive,
                    onClick = { onCommand(CabinetCommand.Mailing(mailing.id, "email", !mailing.emailActive)) },
                    label = {
                        Text(
                            if (mailing.emailPending) {
                                "Отправить письмо ещё раз"
                            } else {
                                "На почту"
                            },
                        )
                    },
                    enabled = !busy,
                )
                // Same toggle rule as the email chip, using the "max_messenger" channel key.
                FilterChip(
                    selected = mailing.maxActive,
                    onClick = { onCommand(CabinetCommand.Mailing(mailing.id, "max_messenger", !mailing.maxActive)) },
                    label = { Text("В MAX") },
                    enabled = !busy,
                )
                if (mailing.emailPending) {
                    // Cancelling always requests false for the email channel, whatever emailActive
                    // currently is.
                    TextButton(onClick = { onCommand(CabinetCommand.Mailing(mailing.id, "email", false)) }, enabled = !busy) {
                        Text("Отменить")
                    }
                }
            }
        }
    }
    if (data.deliveries.isNotEmpty()) {
        Text("Полученные выпуски", style = MaterialTheme.typography.titleMedium)
        // viewUrl is appended to the host with no separator, so it must start with a slash. These
        // buttons ignore busy and stay enabled.
        data.deliveries.forEach { delivery ->
            TextButton(onClick = { onOpen("https://site.example${delivery.viewUrl}") }) {
                Column(Modifier.fillMaxWidth()) {
                    Text(delivery.title, style = MaterialTheme.typography.bodyMedium)
                    Text(
                        "${delivery.mailingTitle} · ${cabinetDate(delivery.sentAt)}",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
