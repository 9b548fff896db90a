/*
 * Holds two fixed labels, one for files and one for cancelling, both typed as row content for
 * button slots.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsDownloadsContent {

    /**
     * Both labels use an 11 sp font size, which scales with the user's font-size setting.
     */
    internal val filesLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Файлы",
            fontSize = 11.sp,
        )
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Отменить",
            fontSize = 11.sp,
        )
    }
}
