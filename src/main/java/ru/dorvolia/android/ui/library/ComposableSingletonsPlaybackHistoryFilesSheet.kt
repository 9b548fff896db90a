/*
 * Holds icon and label lambdas built once as object fields, so the same instances are reused on
 * each recomposition.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import ru.dorvolia.android.ui.theme.DorvoliaColors

// Shared composable contents used by the playback history files sheet.
internal object ComposableSingletonsPlaybackHistoryFilesSheet {
    /**
     * Its content description equals the aboutWorkLabel text, and both use goldInk, so the icon
     * and the label match.
     */
    internal val aboutWorkIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Info,
            "О произведении",
            tint = DorvoliaColors.goldInk,
        )
    }
    internal val closeFilesIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Закрыть список файлов", tint = DorvoliaColors.ink)
    }
    internal val aboutWorkLabel: @Composable RowScope.() -> Unit = {
        Text("О произведении", color = DorvoliaColors.goldInk)
    }
    /**
     * Uses the same Close glyph as closeFilesIcon but has a different description and no tint, so
     * it takes the surrounding content color.
     */
    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, "Очистить поиск файлов")
    }
    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Search, null)
    }
}
