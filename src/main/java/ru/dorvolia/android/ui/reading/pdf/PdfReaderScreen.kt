/*
 * Shows a loaded PDF as a horizontal or vertical pager, with a toolbar, a progress bar, bookmark
 * and settings sheets and a bookmark comment editor. State comes from PdfReaderViewModel and from
 * app-wide auth, settings and reader preferences. Page changes flow back to the model through move
 * whenever the pager settles or a page is zoomed or panned. The position is force-saved when the
 * lifecycle stops and when the screen leaves composition. Nothing below the loading check runs
 * until the model holds a document, so the pager state is created only once there are pages to
 * show.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.data.reading.ReaderTapAction
import ru.dorvolia.android.data.reading.ReaderTurningPreferences
import ru.dorvolia.android.data.reading.readerTapAction
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import ru.dorvolia.android.data.reading.pdf.PdfDocument
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPosition
import ru.dorvolia.android.ui.components.ForeignAgentWarning
import ru.dorvolia.android.ui.components.foreignAgentMarked
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.reading.ReaderBookmarkCommentEditor
import ru.dorvolia.android.ui.reading.ReaderPalette
import ru.dorvolia.android.ui.reading.ReaderReadingFrame
import ru.dorvolia.android.ui.reading.ReaderSystemBars
import ru.dorvolia.android.ui.reading.readerPalette
import ru.dorvolia.android.ui.reading.readerScreenAwakeModifier

@Composable
fun PdfReaderScreen(
    bookId: Long,
    workId: Long,
    onBack: () -> Unit,
    playbackActive: Boolean = true,
    model: PdfReaderViewModel = viewModel(key = "pdf:$bookId"),
    initialPage: Int? = null,
) {
    val readingVisible = playbackActive
    val bookmarkPage = initialPage
    val stateFlow = model.state
    val readerState = stateFlow.collectAsStateWithLifecycle()
    val reader by readerState
    val app = LocalContext.current.applicationContext as DorvoliaApplication
    val owner by app.auth.state.collectAsStateWithLifecycle()
    val ownerKey = owner.ownerId to owner.ownerGeneration
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val reading by app.readerPreferences.changes.collectAsStateWithLifecycle(ReaderPreferences())
    // These flags and the bookmarks flow are keyed on the owner id, the owner generation and the
    // book, so sheets close and the flow is rebuilt when the signed-in owner changes or another
    // book opens.
    var showBookmarks by remember(ownerKey, bookId) { mutableStateOf(false) }
    var bookmarkEdit by remember(ownerKey, bookId) { mutableStateOf<PdfBookmark?>(null) }
    var controls by remember(ownerKey, bookId) { mutableStateOf(false) }
    var showSettings by remember(ownerKey, bookId) { mutableStateOf(false) }
    val bookmarksFlow = remember(ownerKey, app, bookId) { app.pdfPositions.bookmarks(bookId) }
    val bookmarks by bookmarksFlow.collectAsStateWithLifecycle(initialValue = emptyList())
    val bookmarkScope = rememberCoroutineScope()
    // The loading screen always uses the system theme, since the book's theme option only applies
    // once a document exists.
    val palette = readerPalette(if (reader.document == null) "system" else reader.options.theme)
    // Loading restarts whenever the book, the work or the requested start page changes; the retry
    // paths below repeat exactly the same call.
    LaunchedEffect(bookId, workId, bookmarkPage) { model.load(bookId = bookId, workId = workId, page = bookmarkPage) }
    RetryOnConnection(reader.failure, reader.loading, key = bookId, retry = { model.load(bookId = bookId, workId = workId, page = bookmarkPage) })
    val owner2 = LocalLifecycleOwner.current.lifecycle
    // The effect is keyed on the model and the lifecycle, so the observer is registered again if
    // either changes. The observer is removed before the final save so that save does not run
    // twice on teardown.
    DisposableEffect(model, owner2) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_STOP) model.save(force = true) }
        owner2.addObserver(observer)
        onDispose {
            owner2.removeObserver(observer)
            model.save(force = true)
        }
    }
    // Only drawn while playback is active; the bars stay visible while loading so the user can
    // leave.
    if (readingVisible) ReaderSystemBars(controlsVisible = controls || reader.document == null, keepStatusBar = false, palette = palette)
    val doc = reader.document
    // The early return keeps the pager and everything after it out of composition until pages
    // exist, which keeps pageCount - 1 from going negative in the clamps below.
    if (doc == null) {
        PdfReaderLoading(reader, onCancel = { model.cancelLoading() }, onRetry = { model.load(bookId = bookId, workId = workId, page = bookmarkPage) }, onBack = onBack)
        return
    }
    // initialPage is read only when the state is first created; later changes to
    // reader.position.page do not move the pager.
    val pager = rememberPagerState(initialPage = reader.position.page, pageCount = { doc.pageCount })
    val pagerScope = rememberCoroutineScope()
    // The progress counts the current page as read: page 0 of 10 gives 0.1 and the last page gives
    // 1.0, so it is never 0 once a document is shown.
    val fraction = (reader.position.page + 1) / doc.pageCount.toFloat()
    val readerModifier = Modifier.readerScreenAwakeModifier(
        settings.bookScreenTimeout,
        readingVisible,
        reader.position.page,
    )
    // Decides the bookmark icon, label and tint: true when any bookmark sits on the model's
    // current page, whatever its zoom.
    val currentBookmark = bookmarks.any { it.page == reader.position.page }
    // onSeek scales its argument by pageCount - 1 and truncates it. With 10 pages, 0.55 gives
    // 4.95, so page index 4, shown as 5; seek then clamps the result.
    ReaderReadingFrame(
        palette = palette,
        controlsVisible = controls,
        ready = true,
        progress = fraction,
        modifier = readerModifier,
        toolbar = {
            Column(Modifier.padding(horizontal = 8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        reader.title.foreignAgentMarked(reader.foreignAgentNotice),
                        Modifier.weight(1f).padding(horizontal = 12.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        color = palette.text,
                    )
                    // Passes the State holder itself rather than a snapshot of its value.
                    IconButton(onClick = { toggleBookmark(bookmarkScope, app, bookId, readerState) }) {
                        Icon(
                            imageVector = if (currentBookmark) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                            contentDescription = if (currentBookmark) "Убрать закладку PDF" else "Добавить закладку PDF",
                            tint = if (currentBookmark) palette.accent else palette.text,
                        )
                    }
                    IconButton(onClick = { showBookmarks = true }) { Icon(Icons.Outlined.Bookmarks, "Закладки PDF", tint = palette.text) }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // A plain save runs before leaving; the forced save still follows when the
                    // effect above is disposed.
                    IconButton(onClick = { model.save(); onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = palette.text) }
                    // The arrows use the pager's own current page, not the model's, so they keep
                    // working during a scroll. They are disabled at the ends, and seek clamps
                    // anyway.
                    IconButton(onClick = { pagerScope.seek(pager, doc, pager.currentPage - 1) }, enabled = pager.currentPage > 0) { Icon(Icons.Filled.ChevronLeft, "Предыдущая страница", tint = palette.text) }
                    // The page index is zero-based, so one is added for display.
                    Text("${pager.currentPage + 1} / ${doc.pageCount}", Modifier.weight(1f), color = palette.text)
                    IconButton(onClick = { pagerScope.seek(pager, doc, pager.currentPage + 1) }, enabled = pager.currentPage < doc.pageCount - 1) { Icon(Icons.Filled.ChevronRight, "Следующая страница", tint = palette.text) }
                    IconButton(onClick = { showSettings = true }) { Icon(Icons.Filled.Settings, "Настройки PDF", tint = palette.text) }
                }
            }
        },
        notices = { ForeignAgentWarning(reader.foreignAgentNotice) },
        onSeek = { index -> pagerScope.seek(pager, doc, (index * (doc.pageCount - 1)).toInt()) },
    ) {
        // Tapping a middle zone toggles the toolbar; zoom, pan and settled pages go to model.move.
        PdfReaderPages(
            document = doc,
            pager = pager,
            position = reader.position,
            options = reader.options,
            palette = palette,
            onControls = { controls = !controls },
            onMove = model::move,
            turning = reading.turning,
        )
    }
    // Option changes go to the model, while turning preferences are saved through the application,
    // so they apply to other readers too.
    if (showSettings) {
        PdfSettingsSheet(
            options = reader.options,
            onChange = model::options,
            turning = reading.turning,
            onTurning = app::saveReaderTurning,
            onDismiss = { showSettings = false },
        )
    }
    if (showBookmarks) {
        // onSelect runs in pagerScope: it scrolls to the clamped page, then restores the
        // bookmark's zoom and offset, and closes the sheet only after both steps. Removal runs in
        // the separate bookmark scope.
        PdfBookmarksSheet(
            bookmarks = bookmarks,
            onSelect = { bookmark: PdfBookmark -> pagerScope.launch { pager.scrollToPage(bookmark.page.coerceIn(0, doc.pageCount - 1)); model.move(bookmark.page, bookmark.zoom, bookmark.x, bookmark.y); showBookmarks = false } },
            onRemove = { bookmark: PdfBookmark -> bookmarkScope.launch { removeBookmarkSafely(app, bookId, bookmark) } },
            onDismiss = { showBookmarks = false },
            onEdit = { bookmark -> bookmarkEdit = bookmark },
            palette = palette,
        )
    }
    // The editor key includes the page, so opening it for another bookmark gives a fresh editor;
    // the location label is one-based.
    bookmarkEdit?.let { bookmark ->
        ReaderBookmarkCommentEditor(
            key = "pdf:$bookId:${bookmark.page}",
            location = "Страница ${bookmark.page + 1}",
            initialNote = bookmark.note,
            palette = palette,
            onSave = { text -> app.pdfPositions.editBookmark(bookId, bookmark.page, text) },
            onDismiss = { bookmarkEdit = null },
        )
    }
}

/**
 * Renders every page with PdfPageView and turns its gestures into page turns, control toggles and
 * model moves.
 */
@Composable
fun PdfReaderPages(document: PdfDocument, pager: PagerState, position: PdfPosition, options: PdfOptions, palette: ReaderPalette, onControls: () -> Unit, onMove: (Int, Float, Float, Float) -> Unit, turning: ReaderTurningPreferences = ReaderTurningPreferences()) {
    // Scope for tap and gesture page turns.
    val seek = rememberCoroutineScope()
    // The long-running effect below reads the newest callback and position through these holders,
    // so it never needs to restart when they change.
    val latestMove = rememberUpdatedState(onMove)
    val latest = rememberUpdatedState(position)
    // Runs once per pager and reacts only when a page settles, not during a swipe. A new page
    // opens at zoom 1 and its origin.
    LaunchedEffect(pager) {
        snapshotFlow { pager.settledPage }.collect { page ->
            val current = latest.value
            // Compared against the latest model position, so settling on the page the model
            // already holds, such as the initial page, keeps its zoom and offset.
            if (page != current.page) latestMove.value(page, 1f, 0f, 0f)
        }
    }
    // Only the model's page gets the stored zoom and offset; neighbouring pages get a PdfPosition
    // built from the page alone. Backgrounds with luminance under 0.4 count as dark.
    val pageContent: @Composable PagerScope.(Int) -> Unit = { page ->
        val pagePosition = if (page == position.page) position else PdfPosition(page = page)
        PdfPageView(
            document = document,
            page = page,
            position = pagePosition,
            options = options,
            palette = palette,
            dark = palette.background.luminance() < 0.4f,
            onTap = { x, y ->
                when (readerTapAction(turning, x, y)) {
                    // Tap zones come from the turning preferences; a tap on any other zone toggles
                    // the controls.
                    ReaderTapAction.NEXT -> seek.turn(pager, document, turning, 1)
                    ReaderTapAction.PREVIOUS -> seek.turn(pager, document, turning, -1)
                    else -> onControls()
                }
            },
            onNext = { seek.turn(pager, document, turning, 1) },
            onPrevious = { seek.turn(pager, document, turning, -1) },
            onControls = onControls,
            doubleTapZoom = turning.doubleTapZoom,
            onTransform = { zoom, x, y -> if (page == pager.currentPage) onMove(page, zoom, x, y) },
        )
    }
    // The swipe setting only blocks user scrolling; taps, arrows and the progress bar still scroll
    // the pager through code.
    if (options.vertical) VerticalPager(state = pager, modifier = Modifier.fillMaxSize(), userScrollEnabled = turning.swipe, pageContent = pageContent)
    else HorizontalPager(state = pager, modifier = Modifier.fillMaxSize(), userScrollEnabled = turning.swipe, pageContent = pageContent)
}

/**
 * Jumps without animation; out-of-range targets are clamped, so -1 gives page 0 and pageCount
 * gives the last page.
 */
private fun CoroutineScope.seek(pager: PagerState, doc: PdfDocument, page: Int) {
    launch { pager.scrollToPage(page.coerceIn(0, doc.pageCount - 1)) }
}

/**
 * Moves relative to the pager's current page, with animation only when the turning preferences ask
 * for it. At index 4 of 5 pages, +1 clamps to 4, so nothing moves.
 */
private fun CoroutineScope.turn(pager: PagerState, document: PdfDocument, turning: ReaderTurningPreferences, delta: Int) {
    launch {
        val target = (pager.currentPage + delta).coerceIn(0, document.pageCount - 1)
        if (turning.animated) pager.animateScrollToPage(target) else pager.scrollToPage(target)
    }
}
