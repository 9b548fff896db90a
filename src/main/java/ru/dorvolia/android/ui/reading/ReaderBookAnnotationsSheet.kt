/*
 * Shows a book's saved bookmarks and quotes in two tabs inside a bottom sheet, and lets the user
 * open, edit or delete an entry. ReaderBookAnnotationsSheet reads the current owner and a change
 * signal from the application object. It refetches per-kind totals whenever the owner, the book or
 * the change signal moves. It passes the selected kind to rememberReaderAnnotationList, which
 * supplies the paged entries. ReaderAnnotationTabs draws the tab switcher with counts, and
 * ReaderSavedEntriesList renders the entries and a load-more button. Deletion goes through a
 * confirm dialog, and a second dialog shows any message placed in the shared error state.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.BookmarkExportSelection
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderAnnotationTotals
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun ReaderBookAnnotationsSheet(
    bookId: Long,
    title: String,
    palette: ReaderPalette,
    onSelect: (ReaderAnnotation) -> Unit,
    onDismiss: () -> Unit
) {
    // The cast throws ClassCastException if the application context is not a DorvoliaApplication.
    val app = LocalContext.current.applicationContext as DorvoliaApplication
    val auth by app.auth.state.collectAsStateWithLifecycle()
    // The id and generation pair keys the saved tab state and the totals effect, so an owner
    // switch resets the tab and refetches totals.
    val owner = auth.ownerId to auth.ownerGeneration
    val changes by app.readerAnnotations.changes.collectAsStateWithLifecycle()
    // Keyed by owner and bookId, so opening another book starts again on tab 0 with the first-load
    // tab choice not yet made.
    var tab by rememberSaveable(owner, bookId) { mutableIntStateOf(0) }
    var settledTabBook by rememberSaveable(owner, bookId) { mutableStateOf(false) }
    // Held with plain remember and no keys, so old totals stay visible until a refetch replaces
    // them. While the value is null, the tabs show labels without counts.
    var totals by remember { mutableStateOf<ReaderAnnotationTotals?>(null) }
    var pending by remember { mutableStateOf<ReaderAnnotation?>(null) }
    var editingAnnotation by remember { mutableStateOf<ReaderAnnotation?>(null) }
    // The MutableState object itself is kept so it can be handed to deleteReaderAnnotation; the
    // error delegate below reads and writes the same state.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val ui = readerNotesColors(palette)
    // Only 0 maps to bookmarks; any other tab index selects quotes.
    val kind = if (tab == 0) ReaderAnnotationKind.BOOKMARK else ReaderAnnotationKind.QUOTE
    val list = rememberReaderAnnotationList(app.readerAnnotations, bookId, kind)
    // changes is a collected value, so each new emission restarts this effect and refetches the
    // totals.
    LaunchedEffect(owner, bookId, changes) {
        try {
            totals = app.readerAnnotations.totals(bookId)
            // On first load, open the quotes tab when the book has quotes but no bookmarks.
            if (!settledTabBook) {
                // The flag is set only after totals loads, so a failed fetch leaves it false and
                // the next run tries the first-load choice again.
                settledTabBook = true
                // For example, 0 bookmarks and 3 quotes switches to tab 1, while 0 and 0 stays on
                // tab 0. Later refetches never move the tab because the flag is already set.
                if (totals?.bookmarks == 0 && (totals?.quotes ?: 0) > 0) tab = 1
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a restarted or disposed effect stops. Other failures are
            // ignored and the previous totals are kept.
            throw e
        } catch (e: Exception) {
        }
    }
    AppBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ui.background,
        contentColor = ui.ink,
        scrimColor = DorvoliaColors.sheetScrim
    ) {
        // The content takes 85% of the available height, and the list below fills whatever the
        // header and tabs leave.
        Column(Modifier.fillMaxWidth().fillMaxHeight(.85f)) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Закладки и цитаты", Modifier.weight(1f), color = ui.ink, fontSize = 25.sp, fontFamily = dorvoliaSerif)
                    BookmarkExportActions(
                        selection = BookmarkExportSelection(
                            "fb2",
                            bookId
                        ),
                        label = "сохранения этой книги"
                    )
                }
                Text(title, color = ui.muted, style = MaterialTheme.typography.bodySmall)
            }
            ReaderAnnotationTabs(
                selected = tab,
                onSelect = { tab = it },
                totals = totals,
                colors = ui
            )
            if (list.loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = palette.accent)
            // The retry button calls loadMore, so it repeats the list's next-page request.
            list.error?.let {
                Text(it, Modifier.padding(20.dp), color = ui.muted)
                TextButton(onClick = list.loadMore) {
                    Text("Повторить", color = ui.ink)
                }
            }
            // The empty hint shows only when nothing is loading, no entries exist and there is no
            // error, so it never appears next to a spinner or an error.
            if (!list.loading && list.entries.isEmpty() && list.error == null) {
                Text(
                    if (tab == 0) "Здесь появятся закладки этой книги." else "Здесь появятся сохранённые цитаты этой книги.",
                    Modifier.padding(24.dp),
                    color = ui.muted
                )
            }
            // Keying on tab gives each tab its own list composition, so switching tabs drops the
            // previous tab's scroll position.
            key(tab) {
                // Arguments are positional: the sixth lambda is onRemove, which opens the delete
                // confirmation by setting pending.
                ReaderSavedEntriesList(list.entries, list.more, list.loading, list.loadMore, onSelect, { pending = it }, ui, Modifier.weight(1f), { editingAnnotation = it })
            }
            pending?.let { annotation ->
                AlertDialog(
                    onDismissRequest = { pending = null },
                    confirmButton = {
                        TextButton(onClick = {
                            pending = null
                            scope.launch { deleteReaderAnnotation(app, annotation, errorState) }
                        }) {
                            Text("Удалить")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { pending = null }) {
                            Text("Отмена", color = ui.ink)
                        }
                    },
                    title = {
                        Text(
                            if (annotation.kind == ReaderAnnotationKind.BOOKMARK) {
                                "Удалить закладку?"
                            } else {
                                "Удалить цитату?"
                            }
                        )
                    },
                    containerColor = ui.surface,
                    titleContentColor = ui.ink
                )
            }
            error?.let {
                AlertDialog(
                    onDismissRequest = { error = null },
                    confirmButton = {
                        TextButton(onClick = { error = null }) {
                            Text("Понятно", color = ui.ink)
                        }
                    },
                    text = { Text(it, color = ui.ink) },
                    containerColor = ui.surface
                )
            }
        }
    }
    // The editor is composed outside the sheet content, and its close callback clears
    // editingAnnotation to remove it.
    editingAnnotation?.let {
        ReaderExistingAnnotationEditor(it, app.readerAnnotations, palette) { editingAnnotation = null }
    }
}

/**
 * Draws a two-tab switcher for bookmarks (index 0) and quotes (index 1) and reports the tapped
 * index through onSelect. The selected tab gets the gold background, and each label carries its
 * count when totals are known.
 */
@Composable
fun ReaderAnnotationTabs(
    selected: Int,
    onSelect: (Int) -> Unit,
    totals: ReaderAnnotationTotals? = null,
    colors: ReaderNotesColors = readerNotesColors()
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .background(colors.soft, RoundedCornerShape(18.dp))
            .padding(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A null count leaves the label bare; a count of 4 gives "Закладки · 4".
        listOf("Закладки" to totals?.bookmarks, "Цитаты" to totals?.quotes).forEachIndexed { index, (label, count) ->
            Tab(
                selected = selected == index,
                onClick = { onSelect(index) },
                modifier = Modifier.weight(1f).background(
                    if (selected == index) DorvoliaColors.gold else colors.soft,
                    RoundedCornerShape(14.dp)
                ),
                text = {
                    Text(
                        text = if (count == null) label else "$label · $count",
                        color = if (selected == index) DorvoliaColors.onGold else colors.ink
                    )
                }
            )
        }
    }
}

/**
 * Lists saved annotations lazily through savedEntryItems, followed by an optional button that
 * requests the next page. onEdit is optional and is passed through unchanged.
 */
@Composable
fun ReaderSavedEntriesList(
    entries: List<ReaderAnnotation>,
    more: Boolean,
    loading: Boolean,
    onMore: () -> Unit,
    onSelect: (ReaderAnnotation) -> Unit,
    onRemove: (ReaderAnnotation) -> Unit,
    colors: ReaderNotesColors = readerNotesColors(),
    modifier: Modifier = Modifier,
    onEdit: ((ReaderAnnotation) -> Unit)? = null
) {
    LazyColumn(
        modifier,
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Items are keyed by annotation id so rows keep their identity when pages append or
        // entries are removed.
        savedEntryItems(entries, { it.id }, onSelect, onRemove, colors, onEdit)
        // The button appears only while more pages exist. It is disabled during loading so a
        // second request cannot start before the first finishes.
        if (more) {
            item {
                TextButton(onClick = onMore, enabled = !loading) {
                    Text("Показать ещё", color = colors.ink)
                }
            }
        }
    }
}
