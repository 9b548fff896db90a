/*
 * Shows a reader's PDF bookmarks in a bottom sheet coloured from a reader palette.
 * PdfBookmarksSheet builds the header, offers export for the whole book when at least one bookmark
 * exists, and either shows a hint for an empty list or passes the list and callbacks to
 * PdfBookmarkList. That list draws one clickable row per bookmark, hands the tapped bookmark back
 * through onSelect, onEdit or onRemove, and offers export for that single page. Neither composable
 * keeps state of its own, so the rows change only when the caller passes a new list.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.reading.BookmarkExportSelection
import ru.dorvolia.android.data.reading.bookmarkCreatedLabel
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.reading.BookmarkExportActions
import ru.dorvolia.android.ui.reading.ReaderPalette
import ru.dorvolia.android.ui.reading.readerPalette

@Composable
fun PdfBookmarksSheet(
    bookmarks: List<PdfBookmark>,
    onSelect: (PdfBookmark) -> Unit,
    onRemove: (PdfBookmark) -> Unit,
    onDismiss: () -> Unit,
    onEdit: (PdfBookmark) -> Unit = {},
    palette: ReaderPalette = readerPalette("system"),
) {
    // The sheet takes its background and content colours from the palette so it matches the reader
    // theme, and dismissing it only forwards to onDismiss.
    AppBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = palette.background,
        contentColor = palette.text,
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Закладки PDF",
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                // All bookmarks in the list belong to the same book, so the first one identifies it.
                bookmarks.firstOrNull()?.let { reference ->
                    BookmarkExportActions(
                        BookmarkExportSelection(
                            source = "pdf",
                            bookId = reference.bookId,
                        ),
                        label = "закладки этого PDF",
                    )
                }
            }
            // With no bookmarks the header shows no export button, because there is no first
            // bookmark to take the book id from, and this hint takes the place of the list.
            if (bookmarks.isEmpty()) {
                Text(
                    "Нажмите значок закладки в читалке, чтобы сохранить страницу.",
                    modifier = Modifier.padding(vertical = 24.dp),
                )
            } else {
                // The list is capped at 480dp tall and scrolls within that height, so a long list
                // does not fill the whole sheet.
                PdfBookmarkList(
                    bookmarks,
                    onSelect,
                    onRemove,
                    onEdit,
                    palette,
                    Modifier.fillMaxWidth().heightIn(max = 480.dp),
                )
            }
        }
    }
}

@Composable
fun PdfBookmarkList(
    bookmarks: List<PdfBookmark>,
    onSelect: (PdfBookmark) -> Unit,
    onRemove: (PdfBookmark) -> Unit,
    onEdit: (PdfBookmark) -> Unit,
    palette: ReaderPalette,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier,
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // Rows are keyed by page, so each page may appear at most once in bookmarks, since
        // LazyColumn rejects duplicate keys. The key also lets a row keep its identity when
        // bookmarks before it are removed.
        items(bookmarks, key = { it.page }) { bm ->
            Row(
                Modifier.fillMaxWidth().clickable { onSelect(bm) }
                    .testTag("pdf-bookmark:${bm.page}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight gives this text column all the width left over, which pushes the three
                // action buttons to the right edge of the row.
                Column(Modifier.weight(1f).padding(vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    // Pages are stored zero-based and shown one-based: page 0 reads as page 1 here
                    // and in the icon descriptions, while the test tag keeps the raw value, so
                    // pdf-bookmark:0 is the row labelled page 1.
                    Text(
                        "Страница ${bm.page + 1}",
                        color = palette.text,
                    )
                    Text(
                        bookmarkCreatedLabel(bm.createdAt),
                        color = palette.secondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    // A note that is empty or only whitespace gets no line, so rows without a
                    // comment stay two lines tall.
                    if (bm.note.isNotBlank()) Text(
                        bm.note,
                        color = palette.secondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                IconButton(onClick = { onEdit(bm) }) {
                    Icon(
                        Icons.Outlined.Edit,
                        "Комментарий к закладке страницы ${bm.page + 1}",
                        tint = palette.text,
                    )
                }
                // Unlike the header export, this selection also carries the page, which narrows
                // the export to this one bookmark.
                BookmarkExportActions(
                    BookmarkExportSelection(
                        source = "pdf",
                        bookId = bm.bookId,
                        page = bm.page,
                    ),
                    label = "эту закладку",
                )
                // Deleting only calls onRemove, and the row stays on screen until the caller
                // supplies a list without it.
                IconButton({ onRemove(bm) }) {
                    Icon(
                        Icons.Outlined.DeleteOutline,
                        "Удалить закладку страницы ${bm.page + 1}",
                        tint = palette.secondary,
                    )
                }
            }
        }
    }
}
