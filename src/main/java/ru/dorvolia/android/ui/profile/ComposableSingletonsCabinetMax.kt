/*
 * Holds the fixed text labels as composable lambdas, each created once with the object. The
 * row-scoped ones fit slots that supply a RowScope receiver, such as Material 3 button content.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCabinetMax {
    internal val unlinkLabel: @Composable (RowScope.() -> Unit) = {
        Text("Отключить")
    }
    internal val sendTestMessageLabel: @Composable (RowScope.() -> Unit) = {
        Text("Отправить тестовое сообщение")
    }
    internal val unlinkMaxLabel: @Composable (RowScope.() -> Unit) = {
        Text("Отключить Макс")
    }
    /**
     * Has no receiver, so this and the next lambda fit plain slots such as a dialog's title or
     * text.
     */
    internal val unlinkMaxTitle: @Composable (() -> Unit) = {
        Text("Отключить Макс?")
    }
    internal val unlinkWarningText: @Composable (() -> Unit) = {
        Text("Связь с ботом и тематические уведомления будут отключены.")
    }
    /**
     * Same text as unlinkLabel but a separate instance.
     */
    internal val confirmUnlinkLabel: @Composable (RowScope.() -> Unit) = {
        Text("Отключить")
    }
    internal val backLabel: @Composable (RowScope.() -> Unit) = {
        Text("Назад")
    }
}
