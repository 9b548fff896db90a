/*
 * Draws the reader's two-row toolbar. The top row holds back navigation, the book title with an
 * optional chapter line, and a bookmark button. The bottom row spaces the contents, search,
 * settings, book annotations, quick background and download controls evenly. Every action is a
 * lambda from the caller, so the only state kept here is whether the overflow menu is open. A null
 * callback removes its button entirely, while `ready` only enables or disables buttons that need
 * loaded content. Colors come from the passed `ReaderPalette`, except for the gold fill on an
 * active bookmark button.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.FormatListBulleted
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * `pinned` switches the download icon and label between downloading and removing the offline copy.
 * `background` is handed unchanged to `ReaderQuickTheme` as the current selection.
 */
@Composable
fun ReaderToolbar(
    title: String?,
    chapter: String?,
    palette: ReaderPalette,
    pinned: Boolean,
    ready: Boolean,
    onBack: () -> Unit,
    onToc: () -> Unit,
    onSettings: () -> Unit,
    onDownload: () -> Unit,
    onBookmark: (() -> Unit)? = null,
    onAnnotations: (() -> Unit)? = null,
    onBookAnnotations: (() -> Unit)? = null,
    background: String = "system",
    onBackground: ((String) -> Unit)? = null,
    allowDownload: Boolean = true,
    onSearch: (() -> Unit)? = null,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Назад",
                    tint = palette.text,
                )
            }
            // Weight 1f gives the text column all width left after the fixed buttons. Long titles
            // and chapters are cut to one ellipsized line and never push the bookmark button off
            // the row.
            Column(modifier = Modifier.weight(1f)) {
                // A null title shows a fixed placeholder label.
                Text(
                    text = title ?: "Книга",
                    color = palette.text,
                    fontSize = 16.sp,
                    fontFamily = dorvoliaSerif,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The chapter line is omitted only when `chapter` is null. An empty string still
                // adds an empty Text.
                chapter?.let {
                    Text(
                        text = it,
                        color = palette.secondary,
                        fontSize = 10.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
            // The button appears if either the annotations or the bookmark callback is given. With
            // only `onAnnotations`, it is shown but disabled. For example, ready=true with
            // onBookmark=null gives enabled=false, a secondary fill at 8% alpha and a secondary
            // tint.
            if (onAnnotations != null || onBookmark != null) IconButton(
                onClick = { onBookmark?.invoke() },
                enabled = ready && onBookmark != null,
                modifier = Modifier.padding(horizontal = 6.dp).background(
                    if (ready && onBookmark != null) DorvoliaColors.gold else palette.secondary.copy(alpha = 0.08f),
                    RoundedCornerShape(14.dp),
                ),
            ) {
                // The tint uses the same condition as `enabled` and the background. The gold and
                // onGold pair therefore appears only when the button can be clicked.
                Icon(
                    Icons.Outlined.BookmarkAdd,
                    "Добавить закладку",
                    tint = if (ready && onBookmark != null) DorvoliaColors.onGold else palette.secondary,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Contents needs `ready`, but the settings button below stays enabled while the book
            // is still loading.
            IconButton(onClick = onToc, enabled = ready) {
                Icon(
                    Icons.AutoMirrored.Filled.FormatListBulleted, "Оглавление", tint = palette.text,
                )
            }
            if (onSearch != null) IconButton(onClick = onSearch, enabled = ready) {
                Icon(Icons.Default.Search, "Поиск по книге", tint = palette.text)
            }
            IconButton(onClick = onSettings) {
                Icon(Icons.Default.Settings, "Настройки чтения", tint = palette.text)
            }
            if (onBookAnnotations != null) IconButton(onClick = onBookAnnotations, enabled = ready) {
                Icon(Icons.Outlined.Bookmarks, "Закладки и цитаты этой книги", tint = palette.text)
            }
            // The quick background picker is shown only when `onBackground` is supplied.
            if (onBackground != null) ReaderQuickTheme(background, palette, onBackground)
            // The standalone download button and the overflow menu are mutually exclusive. When
            // `onAnnotations` is present, download moves into the menu. `allowDownload=false`
            // hides it in both places.
            if (onAnnotations == null && allowDownload) IconButton(onClick = onDownload, enabled = ready) {
                Icon(
                    imageVector = if (pinned) Icons.Default.DownloadDone else Icons.Default.Download,
                    contentDescription = if (pinned) "Удалить скачанную книгу" else "Скачать книгу для чтения без сети",
                    tint = palette.text,
                )
            }
            if (onAnnotations != null) {
                Box(contentAlignment = Alignment.TopStart) {
                    // The open flag is remembered at this position in the composition. It resets
                    // to closed if `onAnnotations` becomes null and this branch leaves the
                    // composition.
                    var menuExpanded by remember { mutableStateOf(false) }
                    IconButton(onClick = { menuExpanded = true }) {
                        Icon(Icons.Default.MoreVert, "Меню читалки", tint = palette.text)
                    }
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                        containerColor = palette.menuBackground,
                    ) {
                        DropdownMenuItem(
                            text = { Text("Закладки и цитаты", color = palette.text) },
                            onClick = { menuExpanded = false; onAnnotations() },
                        )
                        // This item repeats the pinned-dependent labels of the standalone button.
                        // It is disabled until `ready`, although the menu itself can be opened at
                        // any time.
                        if (allowDownload) DropdownMenuItem(
                            text = {
                                Text(
                                    if (pinned) "Удалить скачанную книгу" else "Скачать книгу для чтения без сети",
                                    color = palette.text,
                                )
                            },
                            onClick = { menuExpanded = false; onDownload() },
                            enabled = ready,
                        )
                    }
                }
            }
        }
    }
}
