/*
 * Builds the confirmation flow for deleting all bookmarks or all quotes at once. A
 * ReaderAnnotationRemoval value describes one pending bulk deletion of a single kind, optionally
 * limited to one book. ReaderNotesDeleteActions reports which kind the user picked from two icon
 * buttons, each enabled by its own flag. ReaderAnnotationRemovalDialog is shown only while a
 * removal value is passed in, and it hands that same value back on confirm. The busy flag locks
 * the dialog so it can be neither dismissed nor confirmed twice.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkRemove
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * A null bookId means the removal covers all books, and bookTitle is only read when bookId is set.
 */
data class ReaderAnnotationRemoval(
    val kind: ReaderAnnotationKind,
    val bookId: Long? = null,
    val bookTitle: String? = null,
)

/**
 * Each button is disabled and drawn with a faded muted tint when its flag is false, so an empty
 * category cannot start a removal.
 */
@Composable
fun ReaderNotesDeleteActions(
    bookmarks: Boolean,
    quotes: Boolean,
    onDelete: (ReaderAnnotationKind) -> Unit
) {
    Box {
        IconButton(
            onClick = { onDelete(ReaderAnnotationKind.BOOKMARK) },
            enabled = bookmarks
        ) {
            Icon(
                Icons.Outlined.BookmarkRemove,
                contentDescription = "Удалить все закладки",
                tint = if (bookmarks) DorvoliaColors.ink else DorvoliaColors.muted.copy(alpha = 0.4f)
            )
        }
    }
    Box {
        IconButton(
            onClick = { onDelete(ReaderAnnotationKind.QUOTE) },
            enabled = quotes
        ) {
            Icon(
                Icons.Outlined.FormatQuote,
                contentDescription = "Удалить все цитаты",
                tint = if (quotes) DorvoliaColors.ink else DorvoliaColors.muted.copy(alpha = 0.4f)
            )
        }
    }
}

@Composable
fun ReaderAnnotationRemovalDialog(
    removal: ReaderAnnotationRemoval?,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (ReaderAnnotationRemoval) -> Unit
) {
    // A null removal renders nothing, so the caller opens and closes the dialog by setting or
    // clearing this value.
    val target = removal ?: return
    val kindLabel = if (target.kind == ReaderAnnotationKind.BOOKMARK) "закладки" else "цитаты"
    // Book scope applies whenever bookId is non-null, and a missing title then leaves empty
    // guillemets instead of falling back to the all-books text.
    val scopeLabel = target.bookId?.let { val title = target.bookTitle; "из книги «${if (title != null) title else ""}»" } ?: "по всем книгам"
    // Confirming does not close the dialog by itself, and while busy, outside taps, back presses
    // and both buttons are ignored.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        icon = {
            Icon(
                if (target.kind == ReaderAnnotationKind.BOOKMARK) Icons.Outlined.BookmarkRemove else Icons.Outlined.FormatQuote,
                contentDescription = null,
                tint = DorvoliaColors.error
            )
        },
        title = { Text("Удалить все $kindLabel?") },
        text = { Text("Будут удалены все $kindLabel $scopeLabel. Это действие нельзя отменить.") },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(target) },
                enabled = !busy
            ) {
                // Switches to the in-progress label while busy.
                Text(if (busy) "Удаление…" else "Удалить", color = DorvoliaColors.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("Отмена") } },
        containerColor = DorvoliaColors.surface,
        titleContentColor = DorvoliaColors.ink,
        textContentColor = DorvoliaColors.muted
    )
}
