package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver fits a Material3 button's content slot, with one shared instance per
 * label.
 */
private val allDatesLabel: @Composable RowScope.() -> Unit = {
    Text("Все даты")
}

private val applyLabel: @Composable RowScope.() -> Unit = {
    Text("Применить")
}

private val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("Отмена")
}
