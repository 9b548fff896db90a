/*
 * Holds one fixed cancel label, typed as row content so it can fill a button's RowScope content
 * slot.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDownloadRemoval {

    // Label of the cancel button
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
}
