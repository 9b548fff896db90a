package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Held in a top-level val, so every recomposition passes the same lambda instance.
 */
private val helpFundLabel: @Composable RowScope.() -> Unit = {
    Text("Помочь фонду")
}

private val aboutFundLabel: @Composable RowScope.() -> Unit = {
    Text("О фонде", color = DorvoliaColors.fund)
}
