/*
 * Shows a bottom sheet listing the owner's Bible bookmarks grouped by book, with a sort-order
 * toggle, per-book export actions and at most one expanded book whose bookmarks load in pages of
 * 100. Opening a book, flipping the order or raising the limit builds a new flow from
 * app.bibleBookmarks, which is then collected. A list item can set the shared edited state, which
 * opens BibleBookmarkEditor over the sheet. The editor keeps a draft note and colour, saves
 * through app.saveBibleBookmark, and closes only when the save reports success.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.reader.BibleBookmark
import ru.dorvolia.android.data.reading.BookmarkExportSelection
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.reading.BookmarkExportActions
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun BibleBookmarksSheet(owner: String, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    // Holds the slug of the single open book, or null when all are collapsed; keying on owner
    // collapses it when the owner changes.
    var expanded by remember(owner) { mutableStateOf<String?>(null) }
    var opposite by remember(owner) { mutableStateOf(false) }
    // Resets to 100 whenever the owner, the open book or the order changes, so a new view never
    // inherits a grown page size: after two "more" taps limit is 300, and opening another book
    // brings it back to 100.
    var limit by remember(owner, expanded, opposite) { mutableIntStateOf(100) }
    val booksFlow = remember(owner) { app.bibleBookmarks.books(owner) }
    // The list starts empty until the first emission, and key(owner) restarts the collection for a
    // new owner.
    val books = key(owner) { booksFlow.collectAsStateWithLifecycle(emptyList()).value }
    // One extra bookmark is requested to find out whether a "more" button is needed
    val bookmarksFlow = remember(expanded, owner, opposite, limit) {
        // With no book open this is null, so no bookmark query runs.
        expanded?.let { app.bibleBookmarks.book(owner, it, opposite, limit + 1) }
    }
    // Limit is left out of the key, so a larger limit keeps the current rows on screen until the
    // longer list arrives, while a new book or order starts from an empty list.
    val bookmarks = key(owner, expanded, opposite) {
        bookmarksFlow?.collectAsStateWithLifecycle(emptyList())?.value ?: emptyList()
    }
    val scope = rememberCoroutineScope()
    var edited by remember(owner) { mutableStateOf<BibleBookmark?>(null) }
    val configuration = LocalWindowInfo.current
    val density = LocalDensity.current
    // 85% of the window height, capped at 650dp: an 800dp window gives 680dp, which is cut to
    // 650dp.
    val sheetHeight = with(density) { (configuration.containerSize.height.toDp() * 0.85f).coerceAtMost(650.dp) }
    AppBottomSheet(onDismiss, containerColor = DorvoliaColors.surface, scrimColor = DorvoliaColors.sheetScrim) {
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = sheetHeight), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item(content = ComposableSingletonsBibleBookmarksSheet.bookmarksHeader)
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both chips drive the single opposite flag, so exactly one is selected, and
                    // that flag is passed to the book query.
                    FilterChip(selected = !opposite, onClick = { opposite = false }, label = ComposableSingletonsBibleBookmarksSheet.newestFirstLabel)
                    FilterChip(selected = opposite, onClick = { opposite = true }, label = ComposableSingletonsBibleBookmarksSheet.oldestFirstLabel)
                }
            }
            // This also shows before the first emission, because books starts as an empty list.
            if (books.isEmpty()) item(content = ComposableSingletonsBibleBookmarksSheet.emptyBookmarksText)
            books.forEach { book ->
                item("book:${book.slug}") {
                    // Tapping the open book closes it and tapping another switches to that one,
                    // which keeps at most one book expanded.
                    Row(Modifier.fillMaxWidth().clickable { expanded = if (expanded == book.slug) null else book.slug }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.MenuBook, null, tint = DorvoliaColors.gold)
                        // The verse reference is cut off the book title
                        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) { Text(book.title.replace(Regex("""\s+\d+:\d+.*$"""), ""), style = MaterialTheme.typography.titleMedium); Text("Закладок: ${book.count}", color = DorvoliaColors.muted, style = MaterialTheme.typography.bodySmall) }
                        BookmarkExportActions(
                            BookmarkExportSelection("bible", bookSlug = book.slug),
                            "закладки этой книги Библии"
                        )
                        Icon(if (expanded == book.slug) Icons.Default.ExpandLess else Icons.Default.ExpandMore, "Раскрыть закладки книги")
                    }
                }
                if (expanded == book.slug) {
                    // Drops the extra probe row so at most limit rows render, each keyed by its
                    // bookmark id.
                    val visible = bookmarks.take(limit)
                    items(visible.size, key = { visible[it].id }) { index ->
                        BibleBookmarkListItem(
                            visible = visible,
                            index = index,
                            context = context,
                            onDismiss = onDismiss,
                            edited = edited,
                            setEdited = { edited = it },
                            scope = scope,
                            app = app,
                            owner = owner
                        )
                    }
                    // Appears only when the probe row came back, meaning more than limit bookmarks
                    // exist; raising limit by 100 rebuilds the flow with a larger request.
                    if (bookmarks.size > limit) item { TextButton(onClick = { limit += 100 }, content = ComposableSingletonsBibleBookmarksSheet.moreLabel) }
                }
            }
        }
    }
    // Shown outside the sheet's list; clearing edited on dismiss removes the dialog.
    edited?.let { BibleBookmarkEditor(it) { edited = null } }
}

@Composable
fun BibleBookmarkEditor(value: BibleBookmark, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    // The drafts are keyed on the bookmark id, so opening a different bookmark reloads its note
    // and colour while recompositions keep unsaved edits.
    var note by remember(value.id) { mutableStateOf(value.note) }
    var colorKey by remember(value.id) { mutableStateOf(value.colorKey) }
    var saving by remember(value.id) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!saving) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !saving,
                onClick = {
                saving = true
                app.saveBibleBookmark(value.copy(note = note.trim(), updatedAt = System.currentTimeMillis(), colorKey = colorKey)) { ok ->
                    saving = false
                    // On failure saving is reset and the dialog stays open with the draft intact,
                    // so the user can retry.
                    if (ok) onDismiss()
                }
            }, content = ComposableSingletonsBibleBookmarksSheet.saveLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !saving, content = ComposableSingletonsBibleBookmarksSheet.cancelLabel) },
        title = { Text(value.title) },
        text = { Column { Text(value.text, style = MaterialTheme.typography.bodySmall, maxLines = 4); BibleBookmarkColorPicker(colorKey) { colorKey = it }; OutlinedTextField(note, { note = it.take(2_000) }, Modifier.fillMaxWidth().padding(top = 12.dp), label = ComposableSingletonsBibleBookmarksSheet.bookmarkCommentLabel, minLines = 2, maxLines = 5) } }
    )
}
