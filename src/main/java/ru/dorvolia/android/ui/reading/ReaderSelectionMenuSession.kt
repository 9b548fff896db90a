/*
 * Pairs a menu's data provider with a signal that completes once the menu is closed.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import kotlinx.coroutines.CompletableDeferred

internal class ReaderSelectionMenuSession(
    val data: TextContextMenuDataProvider,
) : TextContextMenuSession {
    val closed = CompletableDeferred<Unit>()

    /**
     * Repeated calls are harmless, because complete returns false after the first one.
     */
    override fun close() {
        closed.complete(Unit)
    }
}
