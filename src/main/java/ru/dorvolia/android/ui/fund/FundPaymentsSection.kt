package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver for a button slot; one instance is reused across recompositions.
 */
private val showMoreLabel: @Composable RowScope.() -> Unit = {
    Text("Показать более ранние")
}

private val allSacrificesLabel: @Composable RowScope.() -> Unit = {
    Text("Все пожертвования подопечного")
}
