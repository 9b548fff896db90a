@file:Suppress("ktlint:standard:property-naming")

package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCabinetMax {
    internal val `lambda$-1070378973`: @Composable (RowScope.() -> Unit) = {
        Text("Отключить")
    }
    internal val `lambda$1725311436`: @Composable (RowScope.() -> Unit) = {
        Text("Отправить тестовое сообщение")
    }
    internal val `lambda$-1180851723`: @Composable (RowScope.() -> Unit) = {
        Text("Отключить Макс")
    }
    /**
     * Has no receiver, unlike the RowScope labels, so it fits a plain composable slot.
     */
    internal val `lambda$1677307069`: @Composable (() -> Unit) = {
        Text("Отключить Макс?")
    }
    internal val `lambda$1712131006`: @Composable (() -> Unit) = {
        Text("Связь с ботом и тематические уведомления будут отключены.")
    }
    /**
     * Same text as the first property but a separate instance, so editing one leaves the other
     * unchanged.
     */
    internal val `lambda$693577526`: @Composable (RowScope.() -> Unit) = {
        Text("Отключить")
    }
    internal val `lambda$763225400`: @Composable (RowScope.() -> Unit) = {
        Text("Назад")
    }
}
