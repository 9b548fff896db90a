/*
 * Shows a book as a list of rows and keeps one cursor that several sources write: restoring a
 * saved or received position, the user's own movement, jumps from the table of contents, search,
 * saved annotations and the progress bar, and leaving the screen. Each position is saved through
 * progressAt, which gives it a timestamp higher than any earlier one, so a newer save is never
 * stamped older. The helpers jump and leave take the screen's state holders as parameters and
 * update them in the same order as the inline handlers. Increasing restoreSerial rebuilds the
 * reading content so that it starts again from the cursor. Local flags control the sheets for
 * contents, search, annotations, settings, footnotes, Bible references and editing, which are
 * drawn over the content.
 */
package ru.dorvolia.android.ui.reading

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.data.reading.ReaderPreferences
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.data.reading.resolveReaderAnnotationPosition
import ru.dorvolia.android.ui.bible.BibleReferencePopup
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.components.ForeignAgentWarning

/**
 * The FB2 / rich-text reader of route `reader:{id}`. The book opens at the annotation
 * [initialAnnotationId] or the text anchor [initialTextAnchor] when given, otherwise at the saved
 * position, which is saved again as the reader moves and when the screen is left.
 */
@Composable
fun BookReaderScreen(
    id: Long,
    onBack: () -> Unit,
    playbackActive: Boolean = true,
    onOpenAnnotations: () -> Unit = {},
    initialAnnotationId: String? = null,
    initialTextAnchor: String? = null,
) {
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    val auth by app.auth.state.collectAsStateWithLifecycle()
    // The owner key goes into every remember key and the view model key below, so a different
    // signed-in owner starts with fresh reader state.
    val owner = app.playbackStore.ownerKey(auth.ownerId)
    // A separate store per book and owner; leaving clears it, which saves and closes the model.
    val modelOwner = remember(id, owner) { ReaderModelOwner() }
    // The store is cleared when modelOwner is replaced because id or owner changed, and when the
    // screen leaves composition.
    DisposableEffect(modelOwner) { onDispose { modelOwner.viewModelStore.clear() } }
    // The factory runs only when this store has no model under the key, so later changes to
    // initialAnnotationId or initialTextAnchor do not reach a model that already exists.
    val model: ReaderViewModel = viewModel(
        viewModelStoreOwner = modelOwner,
        key = "reader:$id:$owner",
        factory = ReaderViewModel.factory(app, id, owner, initialAnnotationId, initialTextAnchor),
    )
    // Kept as a State and not delegated, because progressAt reads state.value.positionTimestamp
    // inside callbacks and must see the latest value, not the value from this composition.
    val state = model.state.collectAsStateWithLifecycle()
    val reader = state.value
    val tools by model.tools.state.collectAsStateWithLifecycle()
    val search by model.tools.search.collectAsStateWithLifecycle()
    // Until the preferences flow first emits, the reader uses default ReaderPreferences.
    val preferences by app.readerPreferences.changes.collectAsStateWithLifecycle(ReaderPreferences())
    val settings by app.settings.state.collectAsStateWithLifecycle()
    val palette = readerPalette(preferences.background)
    val scope = rememberCoroutineScope()
    val download = rememberReaderDownloadAction()
    val returnHistory = rememberReaderReturnHistory(id, owner)
    // Annotation and anchor arguments are applied once: after the first jump or on leaving they
    // are dropped, so returning to this entry reopens at the saved position.
    var followed by remember(id, owner) { mutableStateOf(false) }
    val onAnnotationFollowed = { followed = true }
    // Once followed is true, both values are null, so jump and leave call onAnnotationFollowed
    // only while an argument is still pending.
    val annotationId = initialAnnotationId.takeUnless { followed }
    val chapterAnchor = initialTextAnchor.takeUnless { followed }

    // These holders are keyed by book and owner, so they reset on a new book. lastSaved is the
    // last cursor sent for saving, and it lets the exit paths skip a save that is already done.
    val cursor = remember(id, owner) { mutableStateOf<ReaderCursor?>(null) }
    val lastSaved = remember(id, owner) { mutableStateOf<ReaderCursor?>(null) }
    val lastTime = remember(id, owner) { mutableLongStateOf(0L) }
    // After this becomes true, positions that arrive later no longer replace the cursor.
    // restoreSerial is a counter that, when increased, rebuilds the reading content.
    val userMoved = remember(id, owner) { mutableStateOf(false) }
    val restoreSerial = remember(id, owner) { mutableIntStateOf(0) }
    val chrome = remember(id, owner) { mutableStateOf(false) }
    // Unlike the holders above, these flags have no key, so they keep their values if id or owner
    // changes while the screen stays composed.
    var showToc by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showSearch by remember { mutableStateOf(false) }
    var showSaved by remember { mutableStateOf(false) }
    var footnote by remember { mutableStateOf<String?>(null) }
    var bibleReference by remember { mutableStateOf<String?>(null) }
    var editing by remember { mutableStateOf<ReaderAnnotation?>(null) }
    val toast = { message: String -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }

    val book = reader.document?.book
    // The rows are rebuilt only when the book object changes. The list stays empty while there is
    // no book, and the restore effect waits for rows.
    val rows = remember(book) { book?.let(::wholeBookRows).orEmpty() }
    // The opening cursor comes from the chosen position once rows exist. A received position moves
    // the reader only while the user has not moved it yet.
    LaunchedEffect(book, rows, reader.position) {
        if (book == null || rows.isEmpty()) return@LaunchedEffect
        if (cursor.value == null || !userMoved.value) {
            val next = restoreBookCursor(book, rows, reader.position)
            // Skipping an unchanged cursor avoids increasing restoreSerial, which would rebuild
            // the content for nothing.
            if (next != cursor.value) {
                cursor.value = next
                // Marks the restored place as saved, so leaving without moving does not write it
                // back.
                lastSaved.value = next
                restoreSerial.intValue++
            }
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The observer is created once for each lifecycle and model. Without this updated state it
    // would keep the rows from the composition in which it was made.
    val latestRows by rememberUpdatedState(rows)
    DisposableEffect(lifecycle, model) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // The tools are active only between resume and pause.
                Lifecycle.Event.ON_RESUME -> model.tools.setActive(true)
                Lifecycle.Event.ON_PAUSE -> model.tools.setActive(false)
                // On stop the cursor is saved urgently even if it has not moved since the last
                // save.
                Lifecycle.Event.ON_STOP -> cursor.value?.let { saveReaderCursor(app, owner, latestRows, it, lastTime, state, true) }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            model.tools.setActive(false)
            val current = cursor.value
            // On dispose the cursor is saved only if the user moved it and it differs from
            // lastSaved, so a position that onCursor or leave has just stored is not written
            // twice.
            if (current != null && userMoved.value && current != lastSaved.value) saveReaderCursor(app, owner, latestRows, current, lastTime, state, true)
        }
    }
    val back = {
        leave(onBack, app, owner, userMoved, lastSaved, cursor, rows, lastTime, state, annotationId, chapterAnchor, onAnnotationFollowed)
    }
    BackHandler(onBack = back)
    val jumpTo = { target: ReaderCursor ->
        jump(model, rows, cursor, lastTime, state, returnHistory, userMoved, restoreSerial, app, owner, lastSaved, annotationId, chapterAnchor, onAnnotationFollowed, chrome, target)
    }

    // While the book is still loading the bars are shown as if the controls were visible. Nothing
    // here runs unless playbackActive is true.
    if (playbackActive) ReaderSystemBars(chrome.value || book == null, preferences.keepStatusBar, palette)
    val current = cursor.value
    // The loading layout stays up until both the book and a restored cursor exist.
    if (book == null || current == null) {
        Column(
            Modifier.fillMaxSize().padding(24.dp).testTag("reader-loading"),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A book with no cursor yet also counts as loading. The error and retry appear only
            // when there is no book and no load or check is in progress.
            if (reader.loading || reader.checking || book != null) ReaderLoading(palette.text)
            else {
                Text(reader.error ?: "Не удалось открыть книгу.", color = palette.text)
                TextButton(onClick = model::load) { Text("Повторить") }
            }
            TextButton(onClick = back) { Text("Назад") }
        }
        return
    }
    val currentRow = rows.getOrNull(current.row)
    // Mapped again only when tools.highlights changes. Each mark keeps its id, so a tap on it can
    // open that annotation.
    val highlights = remember(tools.highlights) {
        tools.highlights.mapValues { (_, marks) -> marks.map { ReaderTextHighlight(it.range.start, it.range.end, it.color, it.id) } }
    }
    // Both ends of the selection must resolve to anchors and the start row must exist. If
    // progressAt returns null, the labeled return drops the save. A null color saves a plain
    // quote, and "yellow" saves a highlight.
    val saveQuote = saveQuote@{ quote: ReaderSelectedQuote, color: String? ->
        val start = readerAnchor(rows, quote.start)
        val end = readerAnchor(rows, quote.end)
        val row = rows.getOrNull(quote.start.row)
        if (start != null && end != null && row != null) {
            app.saveReaderQuote(
                readerAnnotation(book, row, ReaderAnnotationKind.QUOTE, progressAt(rows, quote.start, lastTime, state) ?: return@saveQuote, quote.text, color),
                book,
                start,
                end,
                toast,
            )
        }
    }
    ReaderReadingFrame(
        palette = palette,
        controlsVisible = chrome.value,
        ready = true,
        progress = readerOverallProgress(rows, current),
        modifier = Modifier.readerScreenAwakeModifier(settings.bookScreenTimeout, playbackActive, current),
        showProgressBar = !preferences.hideProgressBar,
        onSeek = { fraction -> readerCursorForProgress(tools.source, rows, fraction)?.let(jumpTo) },
        // The time left in the chapter at the stored reading pace, when the reader shows reading info.
        readingInfo = if (!preferences.showReadingInfo) null else ({
            // For example, a chapter end at offset 12000 with the cursor at offset 9000 gives
            // 3000. With no source or no row the end counts as 0.
            val left = (currentRow?.let { tools.source?.chapterEnd(it.document.chapter.id) } ?: 0) - readerTextOffset(tools.source, rows, current)
            readerRemainingTime(left, tools.rate)?.let { Text(it, Modifier.padding(horizontal = 20.dp), color = palette.secondary) }
        }),
        toolbar = {
            ReaderToolbar(
                title = book.title,
                chapter = currentRow?.document?.chapter?.title,
                palette = palette,
                pinned = reader.document?.pinned == true,
                ready = true,
                onBack = back,
                onToc = { showToc = true },
                onSettings = { showSettings = true },
                onDownload = { if (reader.document?.pinned == true) model.removeOffline() else download(id) },
                onBookmark = {
                    // Annotations point at a paragraph, so a cursor on a heading marks the paragraph after it.
                    val at = if (rows.getOrNull(current.row) is ReaderRow.Heading && rows.getOrNull(current.row + 1) is ReaderRow.Paragraph) ReaderCursor(current.row + 1) else current
                    val row = rows.getOrNull(at.row)
                    val position = progressAt(rows, at, lastTime, state)
                    if (row != null && position != null) {
                        // A paragraph bookmark keeps at most its first 280 characters, and a
                        // heading bookmark keeps the chapter title.
                        val text = (row as? ReaderRow.Paragraph)?.value?.text?.take(280) ?: row.document.chapter.title
                        app.saveReaderAnnotation(readerAnnotation(book, row, ReaderAnnotationKind.BOOKMARK, position, text, null), toast)
                    }
                },
                onAnnotations = onOpenAnnotations,
                onBookAnnotations = { showSaved = true },
                background = preferences.background,
                onBackground = { app.saveReaderPreferences(preferences.copy(background = it)) },
                allowDownload = id > 0,
                onSearch = { showSearch = true },
            )
        },
        notices = {
            Column {
                ForeignAgentWarning(reader.foreignAgentNotice)
                if (reader.stale) Text("Показана сохранённая копия книги.", Modifier.padding(horizontal = 20.dp), color = palette.secondary)
                // The current progress is passed in. Calling progressAt here also moves lastTime
                // forward.
                if (reader.update != null) TextButton(onClick = { model.applyUpdate(progressAt(rows, current, lastTime, state)) }) { Text("Открыть новую версию книги") }
                if (returnHistory.available) TextButton(onClick = {
                    returnHistory.pop()?.let { cursor.value = restoreBookCursor(book, rows, it); restoreSerial.intValue++ }
                }) { Text("Вернуться назад") }
            }
        },
    ) {
        // Runs only for a real change. It marks the move, tells the model and tools, saves without
        // urgency, and records the cursor as saved, so the dispose path finds nothing left to
        // write.
        val onCursor = { next: ReaderCursor ->
            if (next != cursor.value) {
                cursor.value = next
                userMoved.value = true
                model.moved()
                readerAnchor(rows, next)?.let(model.tools::moved)
                saveReaderCursor(app, owner, rows, next, lastTime, state, false)
                lastSaved.value = next
            }
        }
        // Increasing restoreSerial or switching between paged and scrolling drops the content's
        // internal state, so the new content starts at current.
        key(restoreSerial.intValue, preferences.paged) {
            if (preferences.paged) ReaderPagedContent(
                book, rows, preferences, palette, current, onCursor,
                onTap = { chrome.value = !chrome.value },
                onFootnote = { footnote = it },
                onBible = { bibleReference = it },
                controlsVisible = chrome.value,
                onQuote = { saveQuote(it, null) },
                onHighlight = { saveQuote(it, "yellow") },
                highlights = highlights,
                onAnnotation = { model.tools.openAnnotation(it) { entry -> editing = entry } },
            ) else ReaderScrollingContent(
                book, rows, preferences, palette, current, onCursor,
                onTap = { chrome.value = !chrome.value },
                onFootnote = { footnote = it },
                onBible = { bibleReference = it },
                onQuote = { saveQuote(it, null) },
                onHighlight = { saveQuote(it, "yellow") },
                highlights = highlights,
                onAnnotation = { model.tools.openAnnotation(it) { entry -> editing = entry } },
            )
        }
    }
    if (showToc) ReaderTocSheet(book, currentRow?.document?.chapter?.id, palette, onChapter = { chapter ->
        showToc = false
        rows.indexOfFirst { it is ReaderRow.Heading && it.document.chapter.id == chapter }.takeIf { it >= 0 }?.let { jumpTo(ReaderCursor(it)) }
    }, onDismiss = { showToc = false })
    if (showSearch) ReaderSearchSheet(
        value = search,
        palette = palette,
        onQuery = { model.tools.find(it) },
        onPage = { model.tools.find(search.query, it, false) },
        onHit = { hit ->
            showSearch = false
            readerCursorForAnchor(rows, hit.start)?.let(jumpTo)
        },
        onDismiss = { showSearch = false },
    )
    if (showSaved) ReaderBookAnnotationsSheet(book.bookId, book.title, palette, onSelect = { entry ->
        showSaved = false
        scope.launch { jumpTo(restoreBookCursor(book, rows, resolveReaderAnnotationPosition(book, entry))) }
    }, onDismiss = { showSaved = false })
    if (showSettings) ReaderSettingsSheet(preferences, app::saveReaderPreferences) { showSettings = false }
    footnote?.let { ReaderFootnoteSheet(it, palette, onBible = { reference -> bibleReference = reference }) { footnote = null } }
    bibleReference?.let { BibleReferencePopup(it) { bibleReference = null } }
    // The editor receives the annotation that the tools returned for a tapped highlight and clears
    // it when closed.
    editing?.let { ReaderExistingAnnotationEditor(it, app.readerAnnotations, palette) { editing = null } }
}

/** Paged or scrolling reading, text size and the turning options. */
@Composable
private fun ReaderSettingsSheet(value: ReaderPreferences, onChange: (ReaderPreferences) -> Unit, onDismiss: () -> Unit) {
    AppBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, bottom = 28.dp)) {
            Text("Настройки чтения", style = MaterialTheme.typography.headlineSmall)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Постраничное чтение", Modifier.weight(1f))
                Switch(checked = value.paged, onCheckedChange = { onChange(value.copy(paged = it)) })
            }
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Время до конца главы", Modifier.weight(1f))
                Switch(checked = value.showReadingInfo, onCheckedChange = { onChange(value.copy(showReadingInfo = it)) })
            }
            // The scale is shown as a whole percentage, so 1.25 appears as 125%.
            Text("Размер текста: ${(value.textScale * 100).toInt()}%")
            Slider(value.textScale, { onChange(value.copy(textScale = it)) }, valueRange = 0.8f..1.6f, modifier = Modifier.testTag("reader-text-scale"))
            ReaderTurningSettings(value.turning, { onChange(value.copy(turning = it)) })
        }
    }
}

/** The progress of the cursor, stamped later than any position saved or received before. */
private fun progressAt(rows: List<ReaderRow>, cursor: ReaderCursor, lastTime: MutableState<Long>, state: State<ReaderUiState>): ReaderProgress? {
    val row = rows.getOrNull(cursor.row) ?: return null
    // The stamp is larger than the current time, the previous stamp and the received position's
    // stamp. For example, a time of 1000, a lastTime of 1000 and a received 1500 give 1501.
    val time = maxOf(System.currentTimeMillis(), lastTime.value + 1, state.value.positionTimestamp + 1)
    lastTime.value = time
    // The cursor's character offset is passed, so the progress points inside the row and not only
    // at its start.
    return captureReaderProgress(row, 0, 1, time, cursor.character)
}

private fun saveReaderCursor(app: DorvoliaApplication, owner: String, rows: List<ReaderRow>, cursor: ReaderCursor, lastTime: MutableState<Long>, state: State<ReaderUiState>, urgent: Boolean) {
    // A cursor outside the rows gives no progress, and nothing is saved. The urgent flag is passed
    // through to the application unchanged.
    progressAt(rows, cursor, lastTime, state)?.let { app.saveReaderPosition(owner, it, urgent) }
}

/**
 * Each call makes a new random id, and createdAt reuses the position's stamp, so the annotation's
 * time matches its saved position.
 */
private fun readerAnnotation(book: ReaderBook, row: ReaderRow, kind: ReaderAnnotationKind, position: ReaderProgress, text: String, color: String?) = ReaderAnnotation(
    id = UUID.randomUUID().toString(),
    kind = kind,
    bookId = book.bookId,
    workId = book.workId,
    title = book.title,
    author = book.author,
    chapter = row.document.chapter.title,
    position = position,
    text = text,
    createdAt = position.updatedAt,
    colorKey = color,
)

/**
 * Leaves the reader: a moved, unsaved position is saved at once, and the opening annotation or
 * anchor is marked as followed.
 */
internal fun leave(
    onBack: () -> Unit,
    app: DorvoliaApplication,
    owner: String,
    userMoved: MutableState<Boolean>,
    lastSaved: State<ReaderCursor?>,
    cursor: State<ReaderCursor?>,
    rows: List<ReaderRow>,
    lastTime: MutableState<Long>,
    state: State<ReaderUiState>,
    annotationId: String?,
    chapterAnchor: String?,
    onAnnotationFollowed: () -> Unit,
) {
    val current = cursor.value
    // Saves before onBack runs, so the position is stored even if navigation removes the screen at
    // once.
    if (current != null && userMoved.value && current != lastSaved.value) saveReaderCursor(app, owner, rows, current, lastTime, state, true)
    // This marks the opening target as followed, so returning to the entry opens at the saved
    // position.
    if (annotationId != null || chapterAnchor != null) onAnnotationFollowed()
    onBack()
}

/**
 * Moves the reader to [target]: the place left goes into the return history, the content restarts
 * at the target and the new position is saved.
 */
internal fun jump(
    model: ReaderViewModel,
    rows: List<ReaderRow>,
    cursor: MutableState<ReaderCursor?>,
    lastTime: MutableState<Long>,
    state: State<ReaderUiState>,
    returnHistory: ReaderReturnHistory,
    userMoved: MutableState<Boolean>,
    restoreSerial: MutableIntState,
    app: DorvoliaApplication,
    owner: String,
    lastSaved: MutableState<ReaderCursor?>,
    annotationId: String?,
    chapterAnchor: String?,
    onAnnotationFollowed: () -> Unit,
    chrome: MutableState<Boolean>,
    target: ReaderCursor,
) {
    // The place being left is pushed only when it differs from the target. Building its progress
    // also moves lastTime forward, so the target's save gets a later stamp.
    cursor.value?.takeIf { it != target }?.let { progressAt(rows, it, lastTime, state) }?.let(returnHistory::push)
    cursor.value = target
    userMoved.value = true
    model.moved()
    // The restoreSerial counter keys the reading content, so increasing it rebuilds the content at
    // the target instead of leaving it at its old scroll or page.
    restoreSerial.intValue++
    saveReaderCursor(app, owner, rows, target, lastTime, state, false)
    lastSaved.value = target
    if (annotationId != null || chapterAnchor != null) onAnnotationFollowed()
    // Hides the controls after every jump, including jumps made from the progress bar or from the
    // sheets.
    chrome.value = false
}
