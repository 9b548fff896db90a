/*
 * Places a popup menu beside a text selection whose bounds are given relative to the anchor. The
 * menu goes under the selection when it fits in the window, otherwise above it, and the final
 * position is then clamped inside the window.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class ReaderSelectionMenuPosition(
    private val bounds: Rect,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Adding the anchor's top-left turns the anchor-relative bounds into window coordinates,
        // and toInt drops any fractional pixel.
        val selectionLeft = anchorBounds.left + bounds.left.toInt()
        val selectionTop = anchorBounds.top + bounds.top.toInt()
        val selectionBottom = anchorBounds.top + bounds.bottom.toInt()

        // Open the menu below the selection, or above it when it would not fit below.
        val preferredY = if (selectionBottom + popupContentSize.height <= windowSize.height) {
            selectionBottom
        } else {
            selectionTop - popupContentSize.height
        }

        // coerceAtLeast(0) keeps each range valid when the popup is larger than the window, which
        // pins the popup to the left or top edge.
        return IntOffset(
            x = selectionLeft.coerceIn(
                minimumValue = 0,
                maximumValue = (windowSize.width - popupContentSize.width).coerceAtLeast(0),
            ),
            y = preferredY.coerceIn(
                minimumValue = 0,
                maximumValue = (windowSize.height - popupContentSize.height).coerceAtLeast(0),
            ),
        )
    }
}
