/*
 * Builds the reader's annotation overflow menu and the quote-export helper, both passing work to
 * the application's readerAnnotationsTransfer. The dropdown offers a text export of one book's
 * quotes and a notes import. Export goes through rememberReaderQuotesExporter, which saves the
 * target book id, opens a create-document picker with a cleaned-up file name, and passes the
 * chosen URI back to the transfer object. Bookmark export actions are composed alongside, covering
 * either one book or everything.
 */
package ru.dorvolia.android.ui.reading

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.BookmarkExportSelection
import ru.dorvolia.android.data.reading.ReaderAnnotationBook

@Composable
fun ReaderAnnotationsActions(
    book: ReaderAnnotationBook? = null,
    onMessage: (String) -> Unit,
) {
    // The cast throws ClassCastException if the application object is not a DorvoliaApplication.
    val application = LocalContext.current.applicationContext as DorvoliaApplication
    val busy by application.readerAnnotationsTransfer.busy.collectAsStateWithLifecycle()
    val annotationDeletionBusy by application.annotationDeletionBusy.collectAsStateWithLifecycle()
    // The import callback is registered once, so it reads onMessage through this updated state to
    // use the newest lambda after recomposition.
    val latestOnMessage by rememberUpdatedState(onMessage)
    val exportQuotes = rememberReaderQuotesExporter(onMessage)
    var menuExpanded by remember { mutableStateOf(false) }
    // A null book gives the default selection and a general label. A book gives a selection of
    // "fb2" plus that book's id.
    BookmarkExportActions(
        selection = if (book == null) BookmarkExportSelection() else BookmarkExportSelection("fb2", book.bookId),
        label = if (book == null) "все закладки и цитаты" else "сохранения этой книги",
        onMessage = onMessage,
    )
    val importLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
        onResult = { uri ->
            if (uri != null) {
                application.readerAnnotationsTransfer.importFile(uri) { latestOnMessage(it) }
            }
        },
    )
    Box(contentAlignment = Alignment.TopStart) {
        // The menu cannot be opened while a transfer or an annotation deletion reports busy.
        IconButton(
            enabled = !busy && !annotationDeletionBusy,
            onClick = { menuExpanded = true },
        ) { Icon(Icons.Outlined.MoreVert, contentDescription = "Сохранения цитат") }
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            if (book != null) {
                // This item appears only when a book is given, and it is disabled when the book
                // has zero quotes.
                DropdownMenuItem(
                    enabled = book.quotes > 0,
                    text = { Text("Экспорт цитат в .txt") },
                    onClick = {
                        menuExpanded = false
                        exportQuotes(book)
                    },
                )
            }
            // The picker accepts JSON, plain text or generic binary types. A cancelled picker
            // returns a null uri, and then nothing is imported.
            DropdownMenuItem(
                text = { Text("Импорт заметок") },
                onClick = {
                    menuExpanded = false
                    importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                },
            )
        }
    }
}

@Composable
fun rememberReaderQuotesExporter(
    onMessage: (String) -> Unit,
): (ReaderAnnotationBook) -> Unit {
    val application = LocalContext.current.applicationContext as DorvoliaApplication
    val latestOnMessage by rememberUpdatedState(onMessage)
    // The id is saveable so it survives activity recreation while the picker is in front, letting
    // the result still be matched to its book.
    val pendingBookId = rememberSaveable { mutableStateOf<Long?>(null) }
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/plain"),
        onResult = { uri ->
            val bookId = pendingBookId.value
            pendingBookId.value = null
            if (uri != null && bookId != null) {
                // The id is cleared before the check, so each result uses it at most once. A
                // cancelled picker or a missing id skips the export.
                application.readerAnnotationsTransfer.exportQuotes(bookId, uri) { latestOnMessage(it) }
            }
        },
    )
    // Keyed on the state holder and the launcher, so callers get a stable lambda.
    return remember(pendingBookId, launcher) {
        { book: ReaderAnnotationBook ->
            pendingBookId.value = book.bookId
            // Replace characters not allowed in file names and limit the length
            val suggested = book.title
                .replace(Regex("""[\\/:*?"<>|\p{Cntrl}]"""), "_")
                .take(100)
                .trim()
                .ifBlank { "book-${book.bookId}" }
            // The title "A/B: C" becomes "A_B_ C — цитаты.txt". A blank title for book id 7 gives
            // "book-7 — цитаты.txt". The cut to 100 characters happens before trimming, so the
            // name part never exceeds 100 characters.
            launcher.launch("$suggested — цитаты.txt")
        }
    }
}
