/*
 * Holds two fixed composable text labels, each created once and reused.
 */
package ru.dorvolia.android.ui.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsCabinetMailings {
    /**
     * Has no receiver, so it fits plain composable slots, unlike the row-scoped label below.
     */
    internal val toMaxLabel: @Composable (() -> Unit) = {
        Text("В Макс")
    }
    internal val cancelRequestLabel: @Composable (RowScope.() -> Unit) = {
        Text("Отменить запрос")
    }
}
