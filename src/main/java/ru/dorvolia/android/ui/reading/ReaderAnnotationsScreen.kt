/*
 * Shows the user's saved reading notes: bookmarks and quotes from reader books and PDFs, plus a
 * Bible bookmarks card, in a grid with totals. ReaderAnnotationsScreen watches the change
 * revisions of both stores and reloads everything when either changes. It fetches further pages
 * only when the user asks, then passes both lists to ReaderAnnotationBooksGrid, which merges and
 * sorts them. Per-book actions can export quotes or request a removal, which is confirmed in a
 * dialog. Results and errors go into one shared message string that ReaderAnnotationsMessage
 * shows. All screen state is remembered per owner key, so switching account starts from scratch.
 */
package ru.dorvolia.android.ui.reading

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotationBook
import ru.dorvolia.android.data.reading.ReaderAnnotationTotals
import ru.dorvolia.android.ui.bible.reader.BibleBookmarksSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * onBack serves both the toolbar arrow and the system back gesture through BackHandler, and
 * onOpenPdf defaults to a no-op.
 */
@Composable
fun ReaderAnnotationsScreen(
    onBack: () -> Unit,
    onOpenBook: (Long) -> Unit,
    onOpenPdf: (Long) -> Unit = {},
) {
    // The cast fails with ClassCastException if the application context is not a
    // DorvoliaApplication.
    val app = LocalContext.current.applicationContext as DorvoliaApplication
    // The two revisions are keys of the load effect below, so a change in either store forces a
    // full reload rather than a page append.
    val revision by app.readerAnnotations.changes.collectAsStateWithLifecycle()
    val pdfRevision by app.pdfPositions.bookmarkChanges.collectAsStateWithLifecycle()
    val deleting by app.annotationDeletionBusy.collectAsStateWithLifecycle()
    val transferring by app.readerAnnotationsTransfer.busy.collectAsStateWithLifecycle()
    // Kept as the State object, not only its value, so it can be handed to
    // ReaderAnnotationCoverUpdate along with booksState.
    val coversState = app.mediaArtwork.images.collectAsStateWithLifecycle()
    val covers by coversState
    val auth by app.auth.state.collectAsStateWithLifecycle()
    // Every remembered value below is keyed on this, so signing in as another owner drops lists,
    // totals, flags and dialogs.
    val ownerKey = app.playbackStore.ownerKey(auth.ownerId)
    val bibleBookmarkCountFlow = remember(ownerKey) { app.bibleBookmarks.count(ownerKey) }
    // Keyed by owner so a new account starts from the initial value instead of the previous one.
    val bibleBookmarkCount = key(ownerKey) {
        bibleBookmarkCountFlow.collectAsStateWithLifecycle(initialValue = 0).value
    }
    val bibleBookmarksFlow = remember(ownerKey) { app.bibleBookmarks.observe(ownerKey, 3) }
    val bibleBookmarks = key(ownerKey) {
        bibleBookmarksFlow.collectAsStateWithLifecycle(initialValue = emptyList()).value
    }
    var showBibleBookmarks by remember(ownerKey) { mutableStateOf(false) }
    // Held as a State object so ReaderAnnotationCoverUpdate can receive it, while the rest of the
    // screen uses the delegated books.
    val booksState = remember(ownerKey) { mutableStateOf(emptyList<ReaderAnnotationBook>()) }
    var books by booksState
    var pdfBooks by remember(ownerKey) { mutableStateOf(emptyList<ReaderAnnotationBook>()) }
    var moreFb2 by remember(ownerKey) { mutableStateOf(false) }
    var morePdf by remember(ownerKey) { mutableStateOf(false) }
    var loading by remember(ownerKey) { mutableStateOf(true) }
    var more by remember(ownerKey) { mutableStateOf(false) }
    // Only ever incremented; as an effect key it reruns the load, which is how both "load more"
    // and "retry" work.
    var reload by remember(ownerKey) { mutableIntStateOf(0) }
    // Pair of the reader and PDF revisions last loaded successfully; while null the first run is
    // always a full load.
    var loadedRevision by remember(ownerKey) { mutableStateOf<Pair<Long, Long>?>(null) }
    var error by remember(ownerKey) { mutableStateOf(false) }
    var message by remember(ownerKey) { mutableStateOf<String?>(null) }
    var totals by remember(ownerKey) { mutableStateOf<ReaderAnnotationTotals?>(null) }
    var actionsFor by remember(ownerKey) { mutableStateOf<ReaderAnnotationBook?>(null) }
    var removal by remember(ownerKey) { mutableStateOf<ReaderAnnotationRemoval?>(null) }
    val exportQuotes = rememberReaderQuotesExporter { message = it }
    BackHandler(onBack = onBack)
    // Loads totals and book pages; a run with unchanged revisions appends the next page, any other
    // run replaces both lists.
    LaunchedEffect(ownerKey, revision, pdfRevision, reload) {
        val currentRevision = revision to pdfRevision
        // An unchanged revision means the next page was requested; otherwise everything is reloaded.
        val incremental = loadedRevision == currentRevision
        // Same revisions and nothing left to fetch means there is no work. After a failed page,
        // loadedRevision still matches and more is still true, so retry refetches that page. After
        // a failed first load it is still null, so retry does a full load.
        if (incremental && !more) return@LaunchedEffect
        loading = true
        try {
            // The two totals calls are summed, but only the reader store supplies quotes; the PDF
            // totals add books and bookmarks only.
            val epub = app.readerAnnotations.totals()
            val pdf = app.pdfPositions.totals()
            totals = ReaderAnnotationTotals(
                books = epub.books + pdf.books,
                bookmarks = epub.bookmarks + pdf.bookmarks,
                quotes = epub.quotes,
            )
            // In incremental mode each source is queried only if its last page was full, using the
            // last loaded book as the cursor. A full load passes null to start from the beginning.
            val epubPage = if (incremental && !moreFb2) emptyList() else
                app.readerAnnotations.booksPage(if (incremental) books.lastOrNull() else null)
            val pdfPage = if (incremental && !morePdf) emptyList() else
                app.pdfPositions.booksPage(if (incremental) pdfBooks.lastOrNull() else null)
            books = if (incremental) books + epubPage else epubPage
            pdfBooks = if (incremental) pdfBooks + pdfPage else pdfPage
            // A page of exactly 100 counts as possibly having more. For example, 100 rows set
            // moreFb2 and 37 clear it. If exactly 100 rows exist, the next request returns an
            // empty page and clears the flag.
            moreFb2 = epubPage.size == 100
            morePdf = pdfPage.size == 100
            more = moreFb2 || morePdf
            loadedRevision = currentRevision
            error = false
        } catch (cause: CancellationException) {
            // Rethrown so a cancelled run, whose keys changed or which left composition, stops
            // instead of being reported as a read error.
            throw cause
        } catch (_: Exception) {
            // The lists and loadedRevision keep their previous values, and the text goes to the
            // shared message dialog.
            error = true
            message = "Не удалось прочитать сохранённые книги."
        } finally {
            // Runs on success, failure and cancellation alike, so the progress bar and the "load
            // more" button are never left stuck.
            loading = false
        }
    }
    val background = DorvoliaColors.background
    // The top bar's delete actions are enabled only while no deletion or transfer runs and the
    // totals show something of that kind. Null totals count as zero.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
                    }
                },
                actions = {
                    val idle = !deleting && !transferring
                    ReaderNotesDeleteActions(
                        idle && (totals?.bookmarks ?: 0) > 0,
                        idle && (totals?.quotes ?: 0) > 0,
                    ) { removal = ReaderAnnotationRemoval(it) }
                    ReaderAnnotationsActions(
                        onMessage = { message = it },
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = DorvoliaColors.background,
                    navigationIconContentColor = DorvoliaColors.ink,
                    titleContentColor = DorvoliaColors.ink,
                ),
            )
        },
        containerColor = background,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (loading) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = DorvoliaColors.gold,
                )
            }
            ReaderAnnotationBooksGrid(
                books = books,
                onBook = onOpenBook,
                more = more,
                loading = loading,
                onMore = { reload++ },
                onActions = { actionsFor = it },
                pdfBooks = pdfBooks,
                onPdfBook = onOpenPdf,
                header = {
                    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        // Bible bookmarks are added to the hero count, so 5 book bookmarks and 2
                        // Bible bookmarks show 7. While totals is still null the hero receives
                        // null.
                        ReaderAnnotationsHero(totals?.copy(bookmarks = (totals?.bookmarks ?: 0) + bibleBookmarkCount))
                        // The Bible card appears only when the owner has at least one Bible
                        // bookmark.
                        if (bibleBookmarkCount > 0) Card(
                            onClick = { showBibleBookmarks = true },
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = DorvoliaColors.surface),
                        ) {
                            Row(Modifier.fillMaxWidth().padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Outlined.Bookmarks, contentDescription = null, tint = DorvoliaColors.gold)
                                Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                                    Text(
                                        "Библия · закладок: $bibleBookmarkCount",
                                        color = DorvoliaColors.ink,
                                        fontFamily = dorvoliaSerif,
                                        style = MaterialTheme.typography.titleLarge,
                                    )
                                    Text(
                                        "Открыть стихи и комментарии",
                                        color = DorvoliaColors.muted,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // The preview line joins the titles of the observed Bible
                                    // bookmarks and is capped at two lines.
                                    if (bibleBookmarks.isNotEmpty()) Text(
                                        bibleBookmarks.joinToString(" · ") { it.title },
                                        color = DorvoliaColors.ink,
                                        maxLines = 2,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                Icon(Icons.Default.ExpandMore, contentDescription = "Открыть закладки Библии")
                            }
                        }
                        // Retry is offered only after a failed load that has finished.
                        if (error && !loading) TextButton(onClick = { reload++ }) { Text("Повторить") }
                        // The hint appears only when nothing at all is saved, Bible bookmarks
                        // included, and no error hides a real list.
                        if (!loading && books.isEmpty() && pdfBooks.isEmpty() && bibleBookmarkCount == 0 && !error) Text(
                            "Добавьте закладку кнопкой справа сверху в читалке или сохраните цитату из выделенного текста.",
                            modifier = Modifier.padding(8.dp),
                            color = DorvoliaColors.muted,
                        )
                    }
                },
                resolveCover = { book ->
                    LaunchedEffect(book.bookId, book.coverUrl, covers[book.workId], ownerKey) {
                        // The effect restarts when the book, its cover URL, the cached image for
                        // its workId or the owner changes, running the update in this coroutine
                        // scope.
                        ReaderAnnotationCoverUpdate(book, app, ownerKey, coversState, booksState)(this)
                    }
                },
            )
        }
    }
    if (showBibleBookmarks) BibleBookmarksSheet(ownerKey) { showBibleBookmarks = false }
    actionsFor?.let { book ->
        ReaderAnnotationBookActions(
            book,
            deleting || transferring,
            {
                // Cleared before the export starts so the actions sheet closes at once.
                actionsFor = null
                exportQuotes(book)
            },
            { kind ->
                actionsFor = null
                // A per-book removal carries bookId and title, while the top-bar one is built from
                // the kind alone.
                removal = ReaderAnnotationRemoval(
                    kind,
                    book.bookId,
                    book.title,
                )
            },
            { actionsFor = null },
        )
    }
    ReaderAnnotationRemovalDialog(
        removal,
        deleting,
        { removal = null },
    ) { request ->
        app.clearReaderAnnotations(request.kind, request.bookId) {
            // The removal request is cleared and the result text shown once the clearing call
            // reports back.
            removal = null
            message = it
        }
    }
    ReaderAnnotationsMessage(message = message) { message = null }
}

/**
 * Shows reader books and PDFs in one adaptive grid, with an optional full-width header and a "load
 * more" row.
 */
@Composable
fun ReaderAnnotationBooksGrid(
    books: List<ReaderAnnotationBook>,
    onBook: (Long) -> Unit,
    more: Boolean = false,
    loading: Boolean = false,
    onMore: () -> Unit = {},
    onActions: (ReaderAnnotationBook) -> Unit = {},
    pdfBooks: List<ReaderAnnotationBook> = emptyList(),
    onPdfBook: (Long) -> Unit = {},
    header: (@Composable () -> Unit)? = null,
    resolveCover: @Composable (ReaderAnnotationBook) -> Unit = {},
) {
    // Newest updatedAt first, then higher bookId, then reader book before PDF (false sorts before
    // true). A reader book and a PDF that share bookId 7 and a timestamp therefore keep a stable
    // order.
    val merged = remember(books, pdfBooks) {
        (books.map { it to false } + pdfBooks.map { it to true })
            .sortedWith(compareByDescending<Pair<ReaderAnnotationBook, Boolean>> { it.first.updatedAt }
                .thenByDescending { it.first.bookId }
                .thenBy { it.second })
    }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        modifier = Modifier.testTag("reader-saved-books"),
        state = rememberLazyGridState(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The header takes a whole row under a fixed key, so its position survives list changes.
        header?.let { item(span = { GridItemSpan(maxLineSpan) }, key = "introduction") { it() } }
        items(
            merged.size,
            key = { index -> "${if (merged[index].second) "pdf" else "fb2"}:${merged[index].first.bookId}" },
        ) { index ->
            val (book, isPdf) = merged[index]
            ReaderAnnotationBookCell(book, isPdf, resolveCover, onActions) {
                // Both kinds open their notes by bookId.
                if (isPdf) onPdfBook(book.bookId) else onBook(book.bookId)
            }
        }
        // Disabled during a load, so a click cannot bump reload and restart the effect in the
        // middle of a page.
        if (more) item(span = { GridItemSpan(maxLineSpan) }) {
            TextButton(onClick = onMore, enabled = !loading) { Text("Загрузить ещё") }
        }
    }
}

/**
 * Renders nothing while message is null; the close button and an outside dismissal both call
 * onDismiss, which the screen uses to clear it.
 */
@Composable
fun ReaderAnnotationsMessage(message: String?, onDismiss: () -> Unit) {
    if (message != null) AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Закрыть") } },
        title = { Text("Заметки") },
        text = { Text(message) },
    )
}
