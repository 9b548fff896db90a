/*
 * Shows one PDF book's bookmarks with the book title, export actions, note editing and deletion of
 * one or all bookmarks. All screen state is keyed on owner id, owner generation and book id, so
 * switching account or book starts from a clean state. The bookmark list streams from the
 * positions store, while book details are reloaded each time the store's bookmarkChanges value
 * changes. Load and delete failures set one shared error message shown in an alert, and coroutine
 * cancellation is always rethrown so it is never reported as a failure.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.BookmarkRemove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.BookmarkExportSelection
import ru.dorvolia.android.data.reading.ReaderAnnotationBook
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import ru.dorvolia.android.ui.reading.BookmarkExportActions
import ru.dorvolia.android.ui.reading.ReaderBookmarkCommentEditor
import ru.dorvolia.android.ui.reading.readerPalette

@Composable
fun PdfAnnotationBookScreen(bookId: Long, onBack: () -> Unit, onOpenBookmark: (PdfBookmark) -> Unit) {
  val context = LocalContext.current
  val application = context.applicationContext as DorvoliaApplication
  val auth by application.auth.state.collectAsStateWithLifecycle()
  val scope = rememberCoroutineScope()
  val positions = application.pdfPositions
  // Starts as null until the effect below loads it; the title falls back to a fixed label
  // meanwhile.
  var book by remember(auth.ownerId, auth.ownerGeneration, bookId) {
    mutableStateOf<ReaderAnnotationBook?>(null)
  }
  var error by remember(auth.ownerId, auth.ownerGeneration, bookId) {
    mutableStateOf<String?>(null)
  }
  // The flow itself is remembered so recomposition does not build a new flow and restart
  // collection; adding positions to the keys rebuilds it if the store instance changes.
  val bookmarks by remember(auth.ownerId, auth.ownerGeneration, bookId, positions) {
    positions
      .bookmarks(bookId)
      .catch { cause ->
        if (cause is CancellationException) throw cause
        error = "Не удалось прочитать закладки PDF."
      }
  }.collectAsStateWithLifecycle(emptyList())
  // This value is read only as a LaunchedEffect key, so each bookmark change reloads the book
  // details.
  val bookmarkChanges by positions.bookmarkChanges.collectAsStateWithLifecycle()
  var pendingDelete by remember(auth.ownerId, auth.ownerGeneration, bookId) {
    mutableStateOf(false)
  }
  var editingBookmark by
    remember(auth.ownerId, auth.ownerGeneration, bookId) { mutableStateOf<PdfBookmark?>(null) }
  var deleteBookmark by
    remember(auth.ownerId, auth.ownerGeneration, bookId) { mutableStateOf<PdfBookmark?>(null) }
  val palette = readerPalette("system")
  BackHandler(onBack = onBack)
  LaunchedEffect(auth.ownerId, auth.ownerGeneration, bookId, bookmarkChanges) {
    try {
      // Takes the first entry of the page for this book id; an empty page yields null and keeps
      // the fallback title.
      book = positions.booksPage(bookId = bookId).firstOrNull()
    } catch (error: CancellationException) {
      throw error
    } catch (e: Exception) {
      error = "Не удалось прочитать сведения о книге."
    }
  }
  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text(book?.title ?: "Закладки PDF", maxLines = 2) },
        navigationIcon = {
          IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
        },
        actions = {
          BookmarkExportActions(
            BookmarkExportSelection("pdf", bookId),
            "закладки этого PDF",
          )
          IconButton(onClick = { pendingDelete = true }, enabled = bookmarks.isNotEmpty()) {
            Icon(Icons.Outlined.BookmarkRemove, "Удалить закладки этого PDF", tint = palette.text)
          }
        },
        colors =
          TopAppBarDefaults.topAppBarColors(
            containerColor = palette.background,
            navigationIconContentColor = palette.text,
            titleContentColor = palette.text,
          ),
      )
    },
    containerColor = palette.background,
  ) { padding ->
    Column(
      modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 20.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        "PDF · Закладки: ${bookmarks.size}",
        color = palette.secondary,
        modifier = Modifier.padding(vertical = 12.dp),
      )
      if (bookmarks.isEmpty())
        Text("В этой книге пока нет закладок.", color = palette.secondary)
      // The weight gives the list all the height left below the count header.
      PdfBookmarkList(
        bookmarks,
        onOpenBookmark,
        { deleteBookmark = it },
        { editingBookmark = it },
        palette,
        Modifier.weight(1f),
      )
    }
  }
  // Pages are stored zero-based and shown one-based, so page 0 appears as "Страница 1"; the editor
  // key combines book and page.
  editingBookmark?.let { bookmark ->
    ReaderBookmarkCommentEditor(
      key = "pdf:$bookId:${bookmark.page}",
      location = "Страница ${bookmark.page + 1}",
      initialNote = bookmark.note,
      palette = palette,
      onSave = { note -> positions.editBookmark(bookId, bookmark.page, note) },
      onDismiss = { editingBookmark = null },
    )
  }
  // One dialog serves both cases; if both flags are set, the delete-all title and action win.
  if (pendingDelete || deleteBookmark != null)
    AlertDialog(
      onDismissRequest = {
        pendingDelete = false
        deleteBookmark = null
      },
      title = {
        Text(
          if (pendingDelete) "Удалить все закладки этого PDF?"
          else "Удалить закладку?"
        )
      },
      confirmButton = {
        TextButton({
          // Both values are captured before the state is reset, because the coroutine below runs
          // after the reset.
          val clearAll = pendingDelete
          val targetedPage = deleteBookmark?.page
          pendingDelete = false
          deleteBookmark = null
          scope.launch {
            try {
              // When not clearing all and no page was captured, the return leaves the coroutine
              // without removing anything.
              if (clearAll) positions.clearBookmarks(bookId)
              else positions.removeBookmark(bookId, targetedPage ?: return@launch)
            } catch (error: CancellationException) {
              throw error
            } catch (e: Exception) {
              error = "Не удалось удалить закладки PDF."
            }
          }
        }) { Text("Удалить") }
      },
      dismissButton = {
        TextButton({
          // Cancel clears both flags so neither delete mode stays armed for the next dialog.
          pendingDelete = false
          deleteBookmark = null
        }) { Text("Отмена") }
      },
    )
  // Dismissing or confirming clears the message, which hides the dialog until the next failure.
  error?.let {
    AlertDialog({ error = null }, confirmButton = { TextButton({ error = null }) { Text("Понятно") } }, text = { Text(it) })
  }
}
