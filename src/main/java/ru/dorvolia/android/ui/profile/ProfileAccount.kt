package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.dorvolia.android.ui.theme.DorvoliaColors

private val logoutThisDevice: @Composable RowScope.() -> Unit = { Text("Выйти на этом устройстве") }

/**
 * Error colour flags the action that also ends this device's session.
 */
private val completeAllSessions: @Composable RowScope.() -> Unit = {
    Text("Завершить все сессии", color = DorvoliaColors.error)
}

private val requestAccountDeletion: @Composable RowScope.() -> Unit = {
    Text("Запросить удаление аккаунта", color = DorvoliaColors.muted)
}

/**
 * No RowScope receiver: this and sessionsNote fit plain slots, such as a dialog's title and text.
 */
private val logoutEverywhereQuestion: @Composable () -> Unit = { Text("Выйти везде?") }

private val sessionsNote: @Composable () -> Unit = {
    Text("Сессии на сайте и других устройствах будут завершены. На этом устройстве тоже потребуется войти снова.")
}

private val logoutEverywhereButton: @Composable RowScope.() -> Unit = { Text("Выйти везде") }

private val cancel: @Composable RowScope.() -> Unit = { Text("Отмена") }
