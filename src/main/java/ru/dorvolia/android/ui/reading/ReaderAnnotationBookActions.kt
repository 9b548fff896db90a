/*
 * Shows a modal bottom sheet for one book's saved annotations, with a header and three action
 * rows: export quotes, delete all quotes and delete all bookmarks. The public composable draws the
 * header and builds each row through the private row composable. Each row is enabled only when
 * nothing is busy and its matching count is above zero. Taps go straight to the caller's
 * callbacks, and the delete callback is told which annotation kind to remove. A same-named class
 * binds a callback to one book, so it can be passed wherever a `() -> Unit` is expected.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkRemove
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.reading.ReaderAnnotationBook
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun ReaderAnnotationBookActions(
    book: ReaderAnnotationBook,
    busy: Boolean,
    onExport: () -> Unit,
    onDelete: (ReaderAnnotationKind) -> Unit,
    onDismiss: () -> Unit,
) {
    // Passing true as skipPartiallyExpanded makes the sheet open fully expanded, with no
    // half-height stop.
    AppBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(true),
        contentColor = DorvoliaColors.ink,
        containerColor = DorvoliaColors.surface,
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        // Vertical scrolling keeps all three rows reachable when a long title or a short screen
        // pushes them past the sheet's height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(book.title, fontFamily = dorvoliaSerif, fontSize = 24.sp, lineHeight = 30.sp)
            // When the author is null, no line is drawn and no empty gap is left.
            book.author?.let { Text(it, color = DorvoliaColors.muted, fontSize = 13.sp) }
            Text(
                "Сохранения этой книги",
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // Neither busy nor quote count is checked again later, so this flag alone guards
            // export. For example, quotes = 0 disables the row even when busy is false. Its
            // non-destructive flag keeps the ink tint.
            ReaderBookAction(
                Icons.Outlined.FileDownload,
                "Экспортировать цитаты в TXT",
                "Цитаты: ${book.quotes}",
                !busy && book.quotes > 0,
                false,
                onExport,
            )
            // This row uses the same enabling rule as export, but it passes QUOTE to the shared
            // delete callback.
            ReaderBookAction(
                Icons.Outlined.FormatQuote,
                "Удалить все цитаты книги",
                "Цитаты: ${book.quotes}",
                !busy && book.quotes > 0,
                true,
            ) { onDelete(ReaderAnnotationKind.QUOTE) }
            ReaderBookAction(
                Icons.Outlined.BookmarkRemove,
                "Удалить все закладки книги",
                "Закладки: ${book.bookmarks}",
                !busy && book.bookmarks > 0,
                true,
            ) { onDelete(ReaderAnnotationKind.BOOKMARK) }
        }
    }
}

@Composable
private fun ReaderBookAction(
    icon: ImageVector,
    title: String,
    detail: String,
    enabled: Boolean,
    destructive: Boolean,
    onClick: () -> Unit,
) {
    // Clipping before the background rounds the fill. Placing clickable before padding makes the
    // whole row, padding included, the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(DorvoliaColors.softSurface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The disabled check comes first, so a disabled delete row shows the faded muted tint, not
        // the error colour. Both the icon and the title use this tint, while the detail line stays
        // muted.
        val tint = when {
            !enabled -> DorvoliaColors.muted.copy(alpha = 0.4f)
            destructive -> DorvoliaColors.error
            else -> DorvoliaColors.ink
        }
        // The null content description marks the icon as decorative, since the title text next to
        // it names the action.
        Icon(icon, null, tint = tint, modifier = Modifier.size(24.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, color = tint)
            Text(detail, style = MaterialTheme.typography.labelSmall, color = DorvoliaColors.muted)
        }
    }
}

/**
 * Calling an instance forwards the stored book to onActions, so each instance is fixed to a single
 * book.
 */
internal class ReaderAnnotationBookActions(
    private val onActions: (ReaderAnnotationBook) -> Unit,
    private val book: ReaderAnnotationBook,
) : () -> Unit { override fun invoke() = onActions(book) }
