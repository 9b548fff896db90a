/*
 * Wraps reader content so that text-selection menus, both toolbar and dropdown, go through ordered
 * providers. When no provider is supplied from above, they fall back to a local
 * ReaderSelectionMenuProvider. A wrapping box records its own layout coordinates. While the local
 * provider holds an open session, a popup is anchored to that session's content bounds, measured
 * against those coordinates. The popup lists the session's menu items in a scrollable column. Back
 * presses, outside clicks and item clicks all receive the session.
 */
package ru.dorvolia.android.ui.reading

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuItem
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuDropdownProvider
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuToolbarProvider
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun ReaderSelectionMenu(content: @Composable () -> Unit) {
    // Remembered once, so the same session holder survives recomposition; only this instance's
    // session decides whether the popup below is shown.
    val menuProvider = remember { ReaderSelectionMenuProvider() }
    val toolbarProvider = LocalTextContextMenuToolbarProvider.current
    val dropdownProvider = LocalTextContextMenuDropdownProvider.current
    // Rebuilt only when the ambient provider or the fallback changes; with no ambient provider,
    // menus open through menuProvider, which is what lets them reach the popup here.
    val orderedToolbarProvider = remember(toolbarProvider, menuProvider) {
        ReaderOrderedMenuProvider(toolbarProvider ?: menuProvider)
    }
    val orderedDropdownProvider = remember(dropdownProvider, menuProvider) {
        ReaderOrderedMenuProvider(dropdownProvider ?: menuProvider)
    }
    // neverEqualPolicy makes every write invalidate readers even when the same LayoutCoordinates
    // object is stored again, since its position can change while its identity stays.
    val layoutCoordinatesState = remember { mutableStateOf<LayoutCoordinates?>(null, neverEqualPolicy()) }

    CompositionLocalProvider(
        LocalTextContextMenuToolbarProvider provides orderedToolbarProvider,
        LocalTextContextMenuDropdownProvider provides orderedDropdownProvider,
    ) {
        // propagateMinConstraints passes the parent's minimum size on to the content, so the
        // measured box covers the same area the content fills.
        Box(
            modifier = Modifier.onGloballyPositioned { coordinates ->
                layoutCoordinatesState.value = coordinates
            },
            propagateMinConstraints = true,
        ) {
            content()

            // The menu popup is shown only while a selection session is open.
            val session = menuProvider.session ?: return@CompositionLocalProvider
            // The popup is not focusable and so gets no key events; this handler routes the system
            // back press to closing the session instead.
            BackHandler { session.close() }

            // Before the first layout pass, or once detached, this falls back to Rect.Zero, an
            // empty rectangle at the origin.
            val bounds = layoutCoordinatesState.value
                ?.takeIf { coordinates -> coordinates.isAttached }
                ?.let(session.data::contentBounds)
                ?: Rect.Zero
            // A new position provider is made only when the bounds compare unequal, so an
            // unchanged selection keeps the popup's placement stable.
            val positionProvider = remember(bounds) {
                ReaderSelectionMenuPosition(bounds)
            }

            Popup(
                popupPositionProvider = positionProvider,
                onDismissRequest = session::close,
                properties = PopupProperties(
                    focusable = false,
                    dismissOnClickOutside = true,
                ),
            ) {
                Surface(
                    tonalElevation = 3.dp,
                    shadowElevation = 6.dp,
                ) {
                    Column(
                        modifier = Modifier
                            .widthIn(min = 200.dp, max = 300.dp)
                            .heightIn(max = 360.dp)
                            .verticalScroll(rememberScrollState())
                            .testTag("reader-selection-menu"),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // Only TextContextMenuItem components are rendered; any other component
                        // kind in the menu data is dropped.
                        val menuItems = session.data.data().components
                            .filterIsInstance<TextContextMenuItem>()
                        menuItems.forEach { item ->
                            DropdownMenuItem(
                                text = { Text(item.label) },
                                onClick = { item.onClick(session) },
                            )
                        }
                    }
                }
            }
        }
    }
}
