/*
 * Builds the library tab from three view models plus app-wide flows for reader downloads, artwork
 * and sign-in state. From these it derives per-rail lists and counts, then hands everything to
 * MineRailItem, which draws one rail per lazy-list index. Dialogs and sheets are driven by
 * MutableState holders created here and passed down. A rail item opens a dialog by setting a
 * holder, and the end of MineScreen shows that dialog while the holder is non-null. Destructive
 * confirms run in the screen's coroutine scope through ClearRail, RemoveDownloads and
 * RemovePlayback, which receive the busy flag and the request holder. The top-level functions
 * below are the small actions that rail items call to open files, history entries and items, and
 * to start a book import.
 */
package ru.dorvolia.android.ui.library

import android.content.ActivityNotFoundException
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.offline.OfflineBookOpener
import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.offline.OfflineStatus
import ru.dorvolia.android.data.reading.PersonalBook
import ru.dorvolia.android.data.reading.ReaderDownloadState
import ru.dorvolia.android.data.reading.ReaderSavedBook
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.loading.MineSkeleton
import androidx.compose.ui.Alignment
import ru.dorvolia.android.ui.navigation.MainBottomBar
import ru.dorvolia.android.ui.navigation.MainTab
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.navigation.bottomBarGlassSource
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The Mine tab and the downloads route: shelves, histories, own books and downloads as rails in the
 * saved order. With [requestDownloads] the list opens at the first download rail.
 */
@Composable
fun MineScreen(
    onHome: () -> Unit,
    onProfile: () -> Unit,
    onWork: (Long) -> Unit,
    onDownloads: (String, String) -> Unit,
    onWorkAction: (Long, HomeContentAction) -> Unit,
    onMediaFile: (Long, Long, String) -> Unit,
    onReadingFile: (Long) -> Unit,
    hasQueuedPlayback: Boolean,
    onDonate: () -> Unit,
    onOpen: (String) -> Unit,
    requestDownloads: Boolean,
    onAnnotations: () -> Unit,
    onOpenPdf: (Long, Long) -> Unit,
) {
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    // The factory is remembered per application so recomposition does not build a new one.
    // viewModel returns the existing instance for this owner, so the initializer only runs when
    // the model is first created.
    val model = viewModel<MineViewModel>(factory = remember(app) { viewModelFactory { initializer { MineViewModel(app) } } })
    val donations = viewModel<DonationHistoryViewModel>(
        factory = remember(app) {
            // Donation history gets the auth holder and a HelpStatisticReporter built on the
            // application as its handler for confirmed recipients.
            viewModelFactory { initializer { DonationHistoryViewModel(app.auth, onConfirmedRecipients = HelpStatisticReporter(app)) } }
        },
    )
    val personal = viewModel<PersonalBooksViewModel>(factory = remember(app) { viewModelFactory { initializer { PersonalBooksViewModel(app.personalBooks) } } })
    val rawState by model.state.collectAsStateWithLifecycle()
    // visibleContent is recomputed only when rawState changes by equality, so the derived lists
    // below are keyed on a stable object.
    val state = remember(rawState) { rawState.visibleContent() }
    val donationState by donations.state.collectAsStateWithLifecycle()
    // The state is kept as a State holder rather than a delegate, so the same holder can be passed
    // to MineRailItem; counts reads .value here.
    val personalState = personal.state.collectAsStateWithLifecycle()
    val readerDownloads by app.readerDownloads.state.collectAsStateWithLifecycle()
    // Finished and failed reader downloads stay in the map; only running ones form the queue.
    val readerActive = remember(readerDownloads) { readerDownloads.filterValues { it.active } }
    val artwork by app.mediaArtwork.images.collectAsStateWithLifecycle()
    val auth by app.auth.state.collectAsStateWithLifecycle()
    // owner is the key for the clear and playback-removal holders below, so a change of owner
    // drops any pending request of those two kinds.
    val owner = state.owner
    val scope = rememberCoroutineScope()

    // Both models are active only while the screen is started, so polling stops in the background.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle, model, donations) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { ActiveSession(model, donations)() }
    }

    val clearRail = remember(owner) { mutableStateOf<MineRail?>(null) }
    // Each busy flag is separate from its request holder, so a dialog can stay open with its busy
    // state while the confirming coroutine runs.
    val clearingRail = remember { mutableStateOf(false) }
    val removal = remember { mutableStateOf<DownloadRemoval?>(null) }
    val removing = remember { mutableStateOf(false) }
    val playbackRemoval = remember(owner) { mutableStateOf<PlaybackHistoryGroup?>(null) }
    val removingPlayback = remember { mutableStateOf(false) }
    val personalRemoval = remember { mutableStateOf<PersonalBook?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // bookChoicesWorkId opens MineBookChoices for that work; bookChoicesFileId, when non-null,
    // narrows the offered files to that single file id.
    val bookChoicesWorkId = remember { mutableStateOf<Long?>(null) }
    val bookChoicesFileId = remember { mutableStateOf<Long?>(null) }
    // filesWorkId opens DownloadFilesSheet for the group with that work id in the currently
    // selected download category.
    val filesWorkId = remember { mutableStateOf<Long?>(null) }
    val downloadCategory = remember { mutableStateOf(DownloadCategory.ALL) }
    // A cancelled picker returns a null uri, which is ignored; any other uri is imported by
    // PersonalBooksViewModel.
    val bookPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(personal::import)
    }

    // Lookup from downloaded page id to page, used by the playback history groupers and passed on
    // to the rail items.
    val pages = remember(state.downloaded) { state.downloaded.associate { it.page.id to it.page } }
    val audioGroups = remember(state.history, pages) { playbackHistoryGroups(state.history, HistoryKind.AUDIO, pages) }
    val videoGroups = remember(state.history, pages) { playbackHistoryGroups(state.history, HistoryKind.VIDEO, pages) }
    val readingCards = remember(state.history) { readingHistoryCards(state.history) }
    // Each rail that declares history kinds gets the entries of those kinds, newest visitedAt
    // first. Rails whose count comes from elsewhere in counts can still have an entry here.
    val historyRails = remember(state.history) {
        MineRail.entries.filter { it.historyKinds.isNotEmpty() }
            .associateWith { rail -> state.history.filter { it.kind in rail.historyKinds }.sortedByDescending { it.visitedAt } }
    }
    val downloadRails = remember(state.downloaded, state.savedBooks) { mineDownloadRails(state) }
    // Cases are tried in order: the named rails first, then any download rail, then any shelf
    // rail, and everything else counts history entries. The queue adds running reader downloads to
    // its pending groups; for example, 2 pending groups and 1 active reader book give 3.
    val counts = MineRail.entries.associateWith { rail ->
        when {
            rail == MineRail.PERSONAL_BOOKS -> personalState.value.books.size
            rail == MineRail.HISTORY_CAMPAIGNS -> donationState.groups.items.size
            rail == MineRail.HISTORY_AUDIO -> audioGroups.size
            rail == MineRail.HISTORY_VIDEO -> videoGroups.size
            rail == MineRail.HISTORY_READING -> readingCards.size
            rail == MineRail.DOWNLOAD_QUEUE -> downloadRails[rail].orEmpty().size + readerActive.size
            rail.downloadKind != null -> downloadRails[rail].orEmpty().size
            rail.shelf != null -> state.libraryItems[rail.shelf].orEmpty().size
            else -> historyRails[rail].orEmpty().size
        }
    }
    // Empty rails are left out, except own books (the import tile) and the campaign history of a
    // signed-in account.
    val rails = state.order.filter { rail ->
        counts.getValue(rail) > 0 || rail == MineRail.PERSONAL_BOOKS || rail == MineRail.HISTORY_CAMPAIGNS && auth.authenticated
    }
    // ready needs both the saved rail order and the first content load, so the scroll jump and the
    // empty notice wait for both.
    val ready = state.orderLoaded && state.loadedOnce
    // The keys mirror the list items: "header" first, then one key per rail name in display order.
    val itemKeys = listOf("header") + rails.map { it.name }
    val scroll = rememberMineScrollState()
    // The downloads route opens at the first download rail once the list is ready.
    LaunchedEffect(requestDownloads, ready) {
        // index + 1 skips the header item. For example, a download rail at position 2 in rails
        // sits at list index 3; with no download rail, nothing scrolls.
        val index = rails.indexOfFirst { it.downloadKind != null }
        if (requestDownloads && ready && index >= 0) scroll.listState.scrollToItem(index + 1)
    }
    // Downloads are polled quickly while a download rail is on screen.
    val downloadsVisible by remember(scroll, rails) {
        // A visible item counts when its key equals the name of a rail with a download kind.
        // derivedStateOf recomposes readers only when this boolean flips, not on every scroll
        // frame.
        derivedStateOf { scroll.listState.layoutInfo.visibleItemsInfo.any { item -> rails.any { it.name == item.key && it.downloadKind != null } } }
    }
    LaunchedEffect(downloadsVisible, requestDownloads) {
        // The model's current value for the first flag is passed back unchanged, so this effect
        // only changes the second one.
        model.setActive(model.visibility.value.active, downloadsVisible || requestDownloads)
    }
    // Author taps open the downloads route keyed "media:author:<id>" with the author's name as
    // title. The lambda is remembered so rail items get a stable instance while onDownloads is
    // unchanged.
    val onAuthor = remember(onDownloads) { { id: Long, name: String -> onDownloads("media:author:$id", name) } }

    BoxWithConstraints(Modifier.fillMaxSize().background(DorvoliaColors.background)) {
        val side = 20.dp
        // Fits about 2.3 cards across the width left after both side insets, clamped to 150–240
        // dp. For example, 400 dp wide gives (400 − 40) / 2.3 ≈ 156.5 dp, and a 300 dp screen
        // clamps up to 150 dp.
        val cardWidth = ((maxWidth - side * 2) / 2.3f).coerceIn(150.dp, 240.dp)
        // All rail dependencies are bundled once per composition; the list calls railItem(this,
        // index) for each rail position.
        val railItem = MineRailItem(
            rails, counts, side, donations, downloadRails, readerActive, clearRail, personalState, bookPicker, app, cardWidth,
            onOpenPdf, onReadingFile, state.libraryItems, owner, pages, artwork, onWork, onAuthor, onOpen, context, onWorkAction,
            onMediaFile, model, donationState, onDonate, audioGroups, videoGroups, state.savedBooks, playbackRemoval, readingCards,
            historyRails, removal, personalRemoval, message, bookChoicesWorkId, bookChoicesFileId, filesWorkId, downloadCategory,
            auth.ownerGeneration,
        )
        MineContentList(
            scroll = scroll,
            ready = ready,
            itemKeys = itemKeys,
            modifier = Modifier.fillMaxSize().bottomBarGlassSource(),
            contentPadding = PaddingValues(
                top = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + 12.dp,
                bottom = miniPlayerContentPadding(hasQueuedPlayback, 112.dp),
            ),
        ) {
            item("header") {
                Column(Modifier.padding(horizontal = side)) {
                    // Remove-all collects every downloaded entry key once (distinct) and every
                    // saved book id into a single DownloadRemoval request, which the removal
                    // dialog below shows.
                    MineHeader(
                        authenticated = auth.authenticated,
                        onOrder = onDonate,
                        onRemoveDownloads = {
                            removal.value = DownloadRemoval(
                                title = "Удалить всё скачанное?",
                                keys = state.downloaded.flatMap { it.entries }.map { it.key }.distinct(),
                                bookIds = state.savedBooks.map { it.bookId },
                            )
                        },
                        hasDownloads = state.downloaded.isNotEmpty() || state.savedBooks.isNotEmpty(),
                        transferAction = {
                            MineCollectionsTransfer(owner, state.loadedOnce, model::message, remember(model) { ReloadOrderAction(model) })
                        },
                        onReaderAnnotations = onAnnotations,
                    )
                    if (!auth.authenticated) TextButton(onClick = onProfile) { Text("Войти, чтобы хранить библиотеку в аккаунте") }
                    // The empty notice waits for ready so it does not flash before loading. It can
                    // show while the import tile or the campaign rail is listed with a count of
                    // zero.
                    if (ready && rails.all { counts.getValue(it) == 0 }) {
                        LibraryEmpty("Здесь пока пусто", "Добавляйте произведения в избранное, слушайте и читайте — всё появится здесь.")
                        TextButton(onClick = onHome) { Text("На главную") }
                    }
                }
            }
            // Until the shelves first load, a placeholder stands in for the rails.
            if (state.loading) item("loading") { MineSkeleton(side) }
            else items(rails.size, key = { rails[it].name }) { index -> railItem(this, index) }
        }
        // The other tabs go through onOpen, which switches to them.
        MainBottomBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            selectedTab = MainTab.MINE,
            onHome = onHome,
            onMedia = { onOpen("media") },
            onFund = onDonate,
            onMine = {},
            onProfile = onProfile,
            onBible = { onOpen("bible") },
        )
    }

    // The clear dialog stays up with its busy state while ClearRail runs; ClearRail receives both
    // the busy flag and the holder that closes the dialog.
    clearRail.value?.let { rail ->
        MineRailClearDialog(
            rail = rail,
            busy = clearingRail.value,
            onDismiss = { clearRail.value = null },
            onConfirm = { scope.launch { ClearRail(model, owner, rail, clearingRail, clearRail, message)() } },
        )
    }
    // Requests come from the header's remove-all and from requestClear; the confirm passes that
    // same request object to RemoveDownloads.
    removal.value?.let { request ->
        DownloadRemovalDialog(
            request = request,
            busy = removing.value,
            onDismiss = { removal.value = null },
            onConfirm = { scope.launch { RemoveDownloads(model, request, removing, removal, message)() } },
        )
    }
    // The playback group holder is keyed on owner, so this dialog disappears if the account
    // changes while it is open.
    playbackRemoval.value?.let { group ->
        PlaybackHistoryRemovalDialog(
            group = group,
            busy = removingPlayback.value,
            onDismiss = { playbackRemoval.value = null },
            onConfirm = { scope.launch { RemovePlayback(model, owner, group, removingPlayback, playbackRemoval, message)() } },
        )
    }
    // An own book is removed in PersonalBooksViewModel, and the dialog closes at once without a
    // busy state.
    personalRemoval.value?.let { book ->
        AlertDialog(
            onDismissRequest = { personalRemoval.value = null },
            title = { Text("Удалить «${book.title}» с телефона?") },
            text = ComposableSingletonsMineScreen.removalNoticeText,
            confirmButton = {
                TextButton(
                    onClick = {
                        personal.remove(book)
                        personalRemoval.value = null
                    },
                    content = ComposableSingletonsMineScreen.deleteLabel,
                )
            },
            dismissButton = { TextButton(onClick = { personalRemoval.value = null }, content = ComposableSingletonsMineScreen.cancelLabel) },
        )
    }
    (personalState.value.error ?: personalState.value.notice)?.let { text ->
        val dismiss = remember(personal) { DismissMessageAction(personal) }
        // An error takes precedence over a notice when both are set; both are dismissed through
        // DismissMessageAction on the personal books model.
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletonsMineScreen.ownBooksTitle,
            text = { Text(text) },
            confirmButton = { TextButton(onClick = dismiss, content = ComposableSingletonsMineScreen.ownBooksUnderstoodLabel) },
        )
    }
    (message.value ?: state.message)?.let { text ->
        val dismiss = {
            message.value = null
            model.message(null)
        }
        // The local message takes precedence over the model's message. Dismissing clears both, so
        // the model's message does not reappear right after a local one is closed.
        AlertDialog(
            onDismissRequest = dismiss,
            title = ComposableSingletonsMineScreen.myLibraryTitle,
            text = { Text(text) },
            confirmButton = { TextButton(onClick = dismiss, content = ComposableSingletonsMineScreen.libraryUnderstoodLabel) },
        )
    }
    // The group is looked up in the current category. If the work has no group there, for example
    // because its files were removed, no sheet shows even though filesWorkId stays set.
    filesWorkId.value?.let { workId ->
        downloadGroups(state.downloaded, state.savedBooks, downloadCategory.value).firstOrNull { it.workId == workId }?.let { group ->
            DownloadFilesSheet(
                group = group,
                onDismiss = { filesWorkId.value = null },
                onFile = { openDownloadedFile(onMediaFile, filesWorkId, bookChoicesWorkId, bookChoicesFileId, it) },
                onRetry = { model.retryDownload(it.key) },
                onRemove = { model.removeDownload(it.key) },
                onRead = onReadingFile,
                onRemoveBook = model::removeSavedBook,
            )
        }
    }
    // Offers the work's saved books plus its visible book entries that are READY, narrowed to
    // bookChoicesFileId when set. A pdf opens in the app; other formats go to OfflineBookOpener,
    // and a false result from it shows a message.
    bookChoicesWorkId.value?.let { workId ->
        MineBookChoices(
            books = state.savedBooks.filter { it.workId == workId },
            files = state.downloaded.filter { it.page.id == workId }.flatMap { it.visibleEntries }.filter { entry ->
                entry.kind == "book" && entry.status == OfflineStatus.READY &&
                    (bookChoicesFileId.value == null || entry.fileId == bookChoicesFileId.value)
            },
            onDismiss = { bookChoicesWorkId.value = null },
            onReadBook = onReadingFile,
            onFile = { entry ->
                if (entry.format == "pdf") onOpenPdf(entry.fileId, entry.workId)
                else if (!OfflineBookOpener.open(context, entry)) message.value = "Не удалось открыть файл. Установите приложение для чтения этого формата."
            },
        )
    }
}

/** Offers the saved books and ready book files of one work; any choice closes the dialog. */
@Composable
private fun MineBookChoices(
    books: List<ReaderSavedBook>,
    files: List<OfflineEntry>,
    onDismiss: () -> Unit,
    onReadBook: (Long) -> Unit,
    onFile: (OfflineEntry) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Открыть книгу") },
        text = {
            Column {
                // Each choice dismisses first and then runs its action, so the holder is cleared
                // even if the action navigates away.
                books.forEach { book ->
                    TextButton(onClick = { onDismiss(); onReadBook(book.bookId) }) { Text("Читать «${book.title}»") }
                }
                // The label uses the file format in upper case, or the entry kind when there is no
                // format.
                files.forEach { entry ->
                    TextButton(onClick = { onDismiss(); onFile(entry) }) { Text("${entry.title} · ${entry.format?.uppercase() ?: entry.kind}") }
                }
                // With nothing to offer, the dialog still opens and says so, with only the cancel
                // button.
                if (books.isEmpty() && files.isEmpty()) Text("Скачанных книг этого произведения нет.")
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Groups per download rail; the queue holds the works with waiting, running or paused files. */
private fun mineDownloadRails(state: MineState): Map<MineRail, List<DownloadGroup>> {
    // Only these three statuses count as pending; a READY file, or one in any other status, is
    // left out of the queue.
    val pending = setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED)
    // The queue is built from all downloads without saved books. It keeps only the pending entries
    // of each group and drops groups left empty; for example, a work with one running and two
    // ready files appears with one entry.
    return mapOf(
        MineRail.DOWNLOAD_VIDEO to downloadGroups(state.downloaded, state.savedBooks, DownloadCategory.VIDEO),
        MineRail.DOWNLOAD_AUDIO to downloadGroups(state.downloaded, state.savedBooks, DownloadCategory.AUDIO),
        MineRail.DOWNLOAD_BOOKS to downloadGroups(state.downloaded, state.savedBooks, DownloadCategory.BOOKS),
        MineRail.DOWNLOAD_QUEUE to downloadGroups(state.downloaded, emptyList(), DownloadCategory.ALL).mapNotNull { group ->
            group.copy(entries = group.entries.filter { it.status in pending }).takeIf { it.entries.isNotEmpty() }
        },
    )
}

/**
 * These setters let rail helpers write the holders created in MineScreen without reaching into the
 * holder themselves.
 */
internal fun setBookChoicesWorkId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

internal fun setBookChoicesFileId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

internal fun setFilesWorkId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

internal fun setDownloadCategory(state: MutableState<DownloadCategory>, value: DownloadCategory) {
    state.value = value
}

internal fun setRemoval(state: MutableState<DownloadRemoval?>, value: DownloadRemoval?) {
    state.value = value
}

internal fun setMessage(state: MutableState<String?>, value: String?) {
    state.value = value
}

/** Audio and video play at once; a book file asks how to open it. Either way the files sheet closes. */
internal fun openDownloadedFile(
    onPlayFile: (Long, Long, String) -> Unit,
    filesWorkId: MutableState<Long?>,
    bookChoicesWorkId: MutableState<Long?>,
    bookChoicesFileId: MutableState<Long?>,
    entry: OfflineEntry,
) {
    // The files sheet is closed before either branch, so a book choice replaces the sheet instead
    // of stacking on it.
    setFilesWorkId(filesWorkId, null)
    // Book entries go to MineBookChoices, narrowed to this file id.
    if (entry.kind == "book") {
        setBookChoicesWorkId(bookChoicesWorkId, entry.workId)
        setBookChoicesFileId(bookChoicesFileId, entry.fileId)
    } else {
        // Any other kind is passed to the player as work id, file id and kind.
        onPlayFile(entry.workId, entry.fileId, entry.kind)
    }
}

/**
 * Download rails ask to remove their files (the queue also cancels running reader downloads);
 * an empty download rail asks for nothing. Other rails ask to be cleared.
 */
internal fun requestClear(
    downloadRails: Map<MineRail, List<DownloadGroup>>,
    readerActive: Map<Long, ReaderDownloadState>,
    removalState: MutableState<DownloadRemoval?>,
    clearRailState: MutableState<MineRail?>,
    rail: MineRail,
) {
    // A non-download rail clears through the rail dialog; any pending download removal is dropped
    // first, so only one dialog shows.
    if (rail.downloadKind == null) {
        setRemoval(removalState, null)
        clearRailState.value = rail
        return
    }
    val groups = downloadRails[rail].orEmpty()
    // Only the queue includes active reader books. The active filter is applied here again, so an
    // unfiltered map also works.
    val activeBooks = if (rail == MineRail.DOWNLOAD_QUEUE) readerActive.filterValues { it.active }.keys else emptySet()
    // The rail-clear request is dropped so a download rail never has both dialogs pending.
    clearRailState.value = null
    // With no groups and no active reader books, no dialog opens.
    if (groups.isEmpty() && activeBooks.isEmpty()) return
    setRemoval(removalState, downloadRailRemoval(rail, groups, activeBooks))
}

/** A saved book without a work id is matched to its work through the saved books. */
internal fun mineScreenOpenHistoryCard(
    savedBooks: List<ReaderSavedBook>,
    onWork: (Long) -> Unit,
    onHistoryRoute: (String) -> Unit,
    context: Context,
    entry: HistoryEntry,
) {
    // An entry without a work id borrows one from the saved book whose bookId equals the entry's
    // fileId, but only for BOOK entries; otherwise the work id stays null.
    val workId = entry.workId
        ?: savedBooks.firstOrNull { entry.kind == HistoryKind.BOOK && it.bookId == entry.fileId }?.workId
    // Site links from the card open through SiteLinks with the given context.
    openMineHistoryCard(entry.copy(workId = workId), onWork, onHistoryRoute) { SiteLinks.open(context, it) }
}

/**
 * Binds openMineHistory to SiteLinks with the given context for links that leave the app.
 */
internal fun mineScreenOpenHistory(
    onWork: (Long) -> Unit,
    onPlayFile: (Long, Long, String) -> Unit,
    onReadBook: (Long) -> Unit,
    onHistoryRoute: (String) -> Unit,
    context: Context,
    entry: HistoryEntry,
) = openMineHistory(entry, onWork, onPlayFile, onReadBook, onHistoryRoute) { SiteLinks.open(context, it) }

/**
 * Binds openMineItem to SiteLinks with the given context; openItemCard below does the same for
 * openMineItemCard.
 */
internal fun openItem(
    onWork: (Long) -> Unit,
    onAuthor: (Long, String) -> Unit,
    onPlayFile: (Long, Long, String) -> Unit,
    onHistoryRoute: (String) -> Unit,
    context: Context,
    item: LibraryItem,
) = openMineItem(item, onWork, onAuthor, onPlayFile, onHistoryRoute) { SiteLinks.open(context, it) }

internal fun openItemCard(
    onWork: (Long) -> Unit,
    onAuthor: (Long, String) -> Unit,
    onHistoryRoute: (String) -> Unit,
    context: Context,
    item: LibraryItem,
) = openMineItemCard(item, onWork, onAuthor, onHistoryRoute) { SiteLinks.open(context, it) }

/** Opens the document picker for PDF, FB2 and FB2.ZIP unless an import is already running. */
internal fun importPersonalBook(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    app: DorvoliaApplication,
    state: State<PersonalBooksState?>,
) {
    // A running import blocks a second picker; a null state counts as idle.
    if (state.value?.busy == true) return
    try {
        // Generic zip, XML and binary types are listed beside the PDF and FictionBook types, so
        // files carrying those types are offered too.
        launcher.launch(
            arrayOf(
                "application/pdf", "application/x-fictionbook+xml", "application/fb2", "application/zip",
                "application/x-zip-compressed", "text/xml", "application/xml", "application/octet-stream",
            ),
        )
    } catch (_: ActivityNotFoundException) {
        // When no activity can handle the picker intent, the failure is reported through
        // app.errors and the exception is not rethrown.
        app.errors.report("Не найдено приложение для выбора файлов.")
    }
}

/**
 * Delegates unchanged to importPersonalBook.
 */
internal fun mineScreenImportPersonalBook(
    launcher: ManagedActivityResultLauncher<Array<String>, *>,
    app: DorvoliaApplication,
    state: State<PersonalBooksState?>,
) = importPersonalBook(launcher, app, state)
