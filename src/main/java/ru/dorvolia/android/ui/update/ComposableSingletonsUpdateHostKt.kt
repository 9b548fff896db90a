package ru.dorvolia.android.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Подписи кнопок диалога обновления. */
internal object ComposableSingletonsUpdateHost {
    /**
     * Kept in an object so each button label is one shared instance, not rebuilt per use.
     */
    internal val `lambda$869971490`: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }

    internal val `lambda$_735419587`: @Composable RowScope.() -> Unit = {
        Text("Пропустить версию")
    }
}
