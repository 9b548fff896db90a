/*
 * Renders one saved Bible bookmark as a card in a list: a row whose wide button opens the bookmark
 * and whose two icon buttons pass edit and delete back to the caller, then the creation label, an
 * optional note, a verse excerpt and export actions. The card holds no state of its own, and every
 * action goes through the passed-in callbacks. The two flags let a caller hide the excerpt or the
 * export row.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.bible.reader.BIBLE_BOOKMARK_COLORS
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.data.reading.BookmarkExportSelection
import ru.dorvolia.android.data.reading.bookmarkCreatedLabel
import ru.dorvolia.android.ui.reading.BookmarkExportActions
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
internal fun BibleBookmarkCard(
    entry: BibleBookmark,
    onOpen: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    showText: Boolean = true,
    showExport: Boolean = true
) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A weight of 1f gives the open button all the width left after the two fixed icon
            // buttons, so a long title cannot push them out of the row.
            TextButton(
                onClick = onOpen,
                modifier = Modifier.weight(1f)
            ) {
                // The tint and the spoken colour label both come from entry.colorKey, so they
                // always describe the same colour.
                Icon(
                    Icons.Default.Bookmark,
                    contentDescription = "Цвет: ${BIBLE_BOOKMARK_COLORS[entry.colorKey]}",
                    tint = bibleBookmarkColor(entry.colorKey),
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(6.dp))
                Text(entry.title)
            }
            IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = null) }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = null) }
        }
        Text(
            bookmarkCreatedLabel(entry.createdAt),
            style = MaterialTheme.typography.labelSmall,
            color = DorvoliaColors.muted
        )
        // A note that holds only whitespace counts as absent, so no empty text line is drawn.
        if (entry.note.isNotBlank()) Text(entry.note, style = MaterialTheme.typography.bodyMedium)
        // Capping the excerpt at five lines keeps a long passage from making this card much taller
        // than the rest.
        if (showText) Text(entry.text, style = MaterialTheme.typography.bodyMedium, maxLines = 5)
        // Pairing the "bible" source with this entry's id limits the export to this one bookmark.
        if (showExport) BookmarkExportActions(
            selection = BookmarkExportSelection(source = "bible", id = entry.id),
            label = "эту закладку"
        )
        // The padded divider separates this card from the next one in a list.
        HorizontalDivider(modifier = Modifier.padding(top = 8.dp))
    }
}
