/*
 * Holds one fixed composable that draws the Material refresh icon, tinted with the theme ink
 * color. Its content description is what screen readers announce for the retry-download action.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.dorvolia.android.ui.theme.DorvoliaColors

internal object ComposableSingletonsDownloadedFileRow {

    // Icon for repeating the download of a file
    internal val retryDownloadIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Повторить загрузку",
            tint = DorvoliaColors.ink,
        )
    }
}
