package ru.dorvolia.android.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable contents used by the playback history rail.
internal object ComposableSingletonsPlaybackHistoryRail {
    /**
     * Cancel label with a RowScope receiver, fitting a button content slot.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }
}
