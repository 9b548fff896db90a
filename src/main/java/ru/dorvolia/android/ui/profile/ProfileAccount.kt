/*
 * Renders the profile account card in Compose: a heading, an avatar holding the user's initial,
 * name and email, the email verification status, a note on syncing, and three action buttons. The
 * caller owns the `busy` flag and every action callback. The only local state is
 * `confirmLogoutAll`, which puts a confirmation dialog between the "all devices" button and
 * `onLogoutAll`. Logout and account deletion call their callbacks straight from the buttons.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.dorvolia.android.ui.theme.DorvoliaColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.auth.AuthUser

private val logoutThisDevice: @Composable RowScope.() -> Unit = { Text("Выйти на этом устройстве") }

private val completeAllSessions: @Composable RowScope.() -> Unit = {
    Text("Завершить все сессии", color = DorvoliaColors.error)
}

private val requestAccountDeletion: @Composable RowScope.() -> Unit = {
    Text("Запросить удаление аккаунта", color = DorvoliaColors.muted)
}

private val logoutEverywhereQuestion: @Composable () -> Unit = { Text("Выйти везде?") }

private val sessionsNote: @Composable () -> Unit = {
    Text("Сессии на сайте и других устройствах будут завершены. На этом устройстве тоже потребуется войти снова.")
}

private val logoutEverywhereButton: @Composable RowScope.() -> Unit = { Text("Выйти везде") }

private val cancel: @Composable RowScope.() -> Unit = { Text("Отмена") }

/** Карточка аккаунта с действиями выхода. */
@Composable
fun ProfileAccount(
    user: AuthUser,
    busy: Boolean,
    onLogout: () -> Unit,
    onLogoutAll: () -> Unit,
    onDeleteAccount: () -> Unit = {},
) {
    // Kept with `remember`, so the value survives recomposition but is lost on configuration
    // changes. Only the "all devices" button sets it to true, and every way out of the dialog sets
    // it back to false.
    var confirmLogoutAll by remember { mutableStateOf(false) }
    Column {
        Text("Аккаунт", color = DorvoliaColors.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is a 50dp gold rounded square holding the first character of
            // `visibleName` in upper case, so "анна" shows "А". An empty name gives an empty
            // string from `take(1)`, and the box then shows no letter.
            Box(
                modifier = Modifier.size(50.dp).background(DorvoliaColors.gold, RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    user.visibleName.take(1).uppercase(),
                    color = DorvoliaColors.ink, fontSize = 21.sp, fontWeight = FontWeight.Bold,
                )
            }
            // `weight(1f)` gives this column the width left over after the avatar and the 13dp
            // gap. A long name or email is then cut to one line with an ellipsis and does not push
            // the row wider.
            Column(Modifier.weight(1f)) {
                Text(user.visibleName, color = DorvoliaColors.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(user.email, color = DorvoliaColors.muted, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        Spacer(Modifier.height(11.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The icon appears only for a verified email. Its content description is null because
            // the text next to it already states the status.
            if (user.emailVerified) {
                Icon(Icons.Outlined.Verified, null,
                    modifier = Modifier.size(16.dp), tint = DorvoliaColors.fund)
            }
            // The label and its colour both switch on the same `emailVerified` flag: green-toned
            // `fund` for a verified email, `muted` for an unverified one.
            Text(
                if (user.emailVerified) "Почта подтверждена" else "Почта не подтверждена",
                color = if (user.emailVerified) DorvoliaColors.fund else DorvoliaColors.muted,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(
            "Избранное, история, места чтения, закладки и цитаты объединяются с аккаунтом " +
                "и синхронизируются между устройствами.",
            color = DorvoliaColors.muted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        // All three buttons are disabled while `busy` is true, so no action can be started again
        // until the caller clears the flag.
        Button(onClick = onLogout, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Выйти")
        }
        // This button does not call `onLogoutAll`. It only raises the flag that shows the
        // confirmation dialog below.
        TextButton(onClick = { confirmLogoutAll = true }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Выйти на всех устройствах")
        }
        // Deletion calls `onDeleteAccount` directly, with no confirmation in this composable. Its
        // default is an empty lambda, so a caller that leaves it out gets a button that does
        // nothing.
        TextButton(onClick = onDeleteAccount, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
            Text("Удалить аккаунт", color = DorvoliaColors.error)
        }
    }
    // The dialog sits outside the Column and is shown whenever the flag is true. The confirm
    // button clears the flag before calling `onLogoutAll`. Dismissing the dialog, by tapping
    // outside, pressing back or choosing cancel, only clears the flag. The dialog's buttons do not
    // check `busy`.
    if (confirmLogoutAll) {
        AlertDialog(
            onDismissRequest = { confirmLogoutAll = false },
            title = { Text("Выйти на всех устройствах?") },
            text = { Text("Сеансы на всех устройствах будут завершены. Этот вход тоже придётся повторить.") },
            confirmButton = {
                TextButton(onClick = { confirmLogoutAll = false; onLogoutAll() }) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogoutAll = false }) { Text("Отмена") }
            },
        )
    }
}
