/*
 * Wraps another text context menu provider so every menu it shows lists the reader's quote action
 * first. Showing is passed straight to the wrapped provider. The reordered data is rebuilt from
 * the original provider's current data on each data() call.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.text.contextmenu.data.TextContextMenuData
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider

internal class ReaderOrderedMenuProvider(
    private val delegate: TextContextMenuProvider,
) : TextContextMenuProvider {
    override suspend fun showTextContextMenu(dataProvider: TextContextMenuDataProvider) =
        delegate.showTextContextMenu(
            object : TextContextMenuDataProvider by dataProvider {
                override fun data(): TextContextMenuData {
                    // The order is read fresh here, so items that change between calls are still
                    // reordered.
                    val source = dataProvider.data()
                    // The quote action is moved to the front; the rest keep their order.
                    return TextContextMenuData(
                        source.components.sortedBy { if (it.key == ReaderQuoteAction) 0 else 1 },
                    )
                }
            },
        )
}
