/*
 * Keeps two RowScope composable lambdas, each showing one fixed Text, as values built once so
 * every caller receives the same instance.
 */
package ru.dorvolia.android.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Подписи кнопок диалога обновления. */
internal object ComposableSingletonsUpdateHost {
    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("Позже")
    }

    internal val skipVersionLabel: @Composable RowScope.() -> Unit = {
        Text("Пропустить версию")
    }
}
