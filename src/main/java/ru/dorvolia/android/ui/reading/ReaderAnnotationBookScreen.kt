/*
 * Shows the saved bookmarks and quotes of one book in two tabs. An effect loads the book's header
 * and its per-kind totals from the app's annotation store. It reloads them whenever the owner, the
 * book or the store's changes value moves. The selected tab picks which kind
 * rememberReaderAnnotationList supplies to the entry list. Rows open an annotation through the
 * caller, delete it after a confirmation dialog, or open the existing-annotation editor. Load and
 * delete failures share one error message state.
 */
package ru.dorvolia.android.ui.reading

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationBook
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderAnnotationTotals
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun ReaderAnnotationBookScreen(
    bookId: Long,
    onBack: () -> Unit,
    onOpenAnnotation: (ReaderAnnotation) -> Unit
) {
    val app = LocalContext.current.applicationContext as DorvoliaApplication
    val auth by app.auth.state.collectAsStateWithLifecycle()
    // Pairing the id with the generation means state keyed on owner resets both when a different
    // owner signs in and when the same owner gets a new generation.
    val owner = auth.ownerId to auth.ownerGeneration
    val annotations = app.readerAnnotations
    val changes by annotations.changes.collectAsStateWithLifecycle()
    // Keyed on owner and bookId, so a switch drops the previous book's data; both stay null until
    // the effect below finishes, and the title falls back to a generic label meanwhile.
    var book by remember(owner, bookId) { mutableStateOf<ReaderAnnotationBook?>(null) }
    var totals by remember(owner, bookId) { mutableStateOf<ReaderAnnotationTotals?>(null) }
    // Saveable so the chosen tab survives recreation; the keys make a new book or owner start
    // again at tab 0 with the first-tab choice unresolved.
    var tab by rememberSaveable(owner, bookId) { mutableIntStateOf(0) }
    var initialTabResolved by rememberSaveable(owner, bookId) { mutableStateOf(false) }
    // Tab 0 means bookmarks; every other value means quotes.
    val currentKind = if (tab == 0) ReaderAnnotationKind.BOOKMARK else ReaderAnnotationKind.QUOTE
    val list = rememberReaderAnnotationList(annotations, bookId, currentKind)
    // These are plain remember without keys, so they outlive an owner or book switch but not
    // recreation.
    var error by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<ReaderAnnotation?>(null) }
    var editing by remember { mutableStateOf<ReaderAnnotation?>(null) }
    val scope = rememberCoroutineScope()
    BackHandler(onBack = onBack)

    // Re-runs on any key change, including each new changes value, and Compose cancels the run in
    // progress first.
    LaunchedEffect(owner, bookId, changes) {
        try {
            // The header is the first entry of a books page asked for this id, or null when that
            // page is empty.
            book = annotations.booksPage(bookId = bookId).firstOrNull()
            val result = annotations.totals(bookId)
            totals = result
            // Open the quotes tab first when the book has quotes but no bookmarks.
            if (!initialTabResolved) {
                // Marked before choosing, so later reloads never override the user's tab. For
                // example, totals of 0 bookmarks and 3 quotes select tab 1 once, and adding a
                // bookmark afterwards leaves tab 1 selected.
                initialTabResolved = true
                if (result.bookmarks == 0 && result.quotes > 0) tab = 1
            }
        } catch (ce: CancellationException) {
            // Cancellation from a key change or from leaving the screen is rethrown rather than
            // shown as a load error.
            throw ce
        } catch (_: Exception) {
            // On failure book and totals keep whatever values they already had.
            error = "Не удалось загрузить данные книги."
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        book?.title ?: "Сохранения книги",
                        fontFamily = dorvoliaSerif,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Outlined.ArrowBack,
                            contentDescription = "Назад"
                        )
                    }
                },
                actions = {
                    ReaderAnnotationsActions(book, onMessage = { error = it })
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = DorvoliaColors.background,
                    navigationIconContentColor = DorvoliaColors.ink,
                    titleContentColor = DorvoliaColors.ink
                )
            )
        },
        containerColor = DorvoliaColors.background
    ) { inset ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inset)
        ) {
            // The author line is shown only for a non-blank author.
            book?.author?.takeIf { it.isNotBlank() }?.let { author ->
                Text(
                    author,
                    color = DorvoliaColors.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp)
                )
            }
            // Totals may still be null here while the first load is running.
            ReaderAnnotationTabs(
                selected = tab,
                totals = totals,
                onSelect = { tab = it }
            )
            if (list.loading)
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = DorvoliaColors.gold
                )
            list.error?.let { message ->
                Text(
                    message,
                    color = DorvoliaColors.muted,
                    modifier = Modifier.padding(20.dp)
                )
                // Retrying calls the list's loadMore.
                TextButton(list.loadMore) { Text("Повторить") }
            }
            // The empty-state text appears only when nothing is loading, no error is set and the
            // list has no entries.
            if (!list.loading && list.entries.isEmpty() && list.error == null)
                Text(
                    if (tab == 0) "В этой книге пока нет закладок."
                    else "В этой книге пока нет сохранённых цитат.",
                    color = DorvoliaColors.muted,
                    modifier = Modifier.padding(24.dp)
                )
            // Keying on tab discards any state remembered inside the list when the tab changes, so
            // the other kind starts fresh.
            key(tab) {
                ReaderSavedEntriesList(
                    entries = list.entries,
                    more = list.more,
                    loading = list.loading,
                    onMore = list.loadMore,
                    onSelect = onOpenAnnotation,
                    onRemove = { deleting = it },
                    onEdit = { editing = it },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
    // The dialog is shown while an annotation is pending deletion; dismissing it or pressing
    // cancel clears it without removing anything.
    deleting?.let {
        AlertDialog(
            containerColor = DorvoliaColors.surface,
            titleContentColor = DorvoliaColors.ink,
            onDismissRequest = { deleting = null },
            title = {
                Text(
                    if (it.kind == ReaderAnnotationKind.BOOKMARK) "Удалить закладку?"
                    else "Удалить цитату?"
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = null
                        scope.launch {
                            // deleting is cleared before this coroutine starts, so the dialog
                            // closes at once. The removal uses the annotation captured as it, in a
                            // scope that is cancelled when the screen leaves composition.
                            try {
                                annotations.remove(it.id)
                            } catch (ce: CancellationException) {
                                throw ce
                            } catch (_: Exception) {
                                // This reports through the same error state as load failures.
                                error = "Не удалось удалить запись."
                            }
                        }
                    }
                ) { Text("Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) { Text("Отмена") }
            }
        )
    }
    // A single message slot serves load, delete and top-bar action errors, and dismissing the
    // message clears it.
    ReaderAnnotationsMessage(error) { error = null }
    // The editor stays open while editing is non-null and works on the store directly.
    editing?.let {
        ReaderExistingAnnotationEditor(
            entry = it,
            store = annotations,
            palette = readerPalette("system"),
            onDismiss = { editing = null }
        )
    }
}
