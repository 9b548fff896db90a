package ru.dorvolia.android.ui.work

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LegacyFileResolver
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.offline.OfflineStatus
import ru.dorvolia.android.data.reading.BookReadingKey
import ru.dorvolia.android.data.reading.BookReadingProgress
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkAuthor
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.ui.downloads.rememberDownloadNotificationPermission
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.network.RetryOnConnection
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun WorkScreen(
    id: Long,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onMedia: () -> Unit,
    onProfile: () -> Unit,
    onPlay: (PlaybackQueue, Int) -> Unit,
    onPlayAll: (PlaybackQueue) -> Unit,
    onMine: () -> Unit,
    onDownloads: () -> Unit,
    onFund: () -> Unit,
    onOpenBook: (BookOpenTarget) -> Unit,
    onAuthor: (WorkAuthor) -> Unit,
    onRelatedWorkAction: (Long, HomeContentAction) -> Unit,
    model: WorkViewModel = viewModel(key = "work:$id"),
    hasPlayer: Boolean = false,
) {
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val app = context.applicationContext as DorvoliaApplication
    val authState by app.auth.state.collectAsStateWithLifecycle()
    val owner = app.playbackStore.ownerKey(authState.ownerId)
    val bookReadingProgress = rememberBookReadingProgress(app, owner, state.page?.books ?: emptyList())
    val fileProgress = rememberWorkFileProgress(
        app,
        owner,
        (state.page?.audio?.tracks ?: emptyList()) + (state.page?.video?.tracks ?: emptyList()),
    )
    val scope = rememberCoroutineScope()
    val requestNotificationPermission = rememberDownloadNotificationPermission()

    // This counter is bumped when the library store reports a change for this owner. Its only job
    // is to restart the effect that reads the library shelves.
    var libraryRevision by remember { mutableIntStateOf(0) }
    // These flags are keyed on id and owner, so a different work or account starts from false and
    // empty sets rather than showing stale marks.
    var favorite by remember(id, owner) { mutableStateOf(false) }
    var later by remember(id, owner) { mutableStateOf(false) }
    var favoriteFiles by remember(id, owner) { mutableStateOf(emptySet<String>()) }
    var laterFiles by remember(id, owner) { mutableStateOf(emptySet<String>()) }
    var favoriteAuthors by remember(id, owner) { mutableStateOf(emptySet<Long>()) }
    // Keyed only on id. Offline entries and download errors belong to the work, not to the
    // signed-in owner.
    var offlineEntries by remember(id) { mutableStateOf(emptyMap<String, OfflineEntry>()) }
    var downloadError by remember(id) { mutableStateOf<String?>(null) }
    // Saveable, so expanded and "show all" choices survive configuration changes. The download
    // dialog below uses plain remember and is not restored.
    var descriptionExpanded by rememberSaveable(id) { mutableStateOf(false) }
    var showAllAudio by rememberSaveable(id) { mutableStateOf(false) }
    var showAllVideo by rememberSaveable(id) { mutableStateOf(false) }
    var showFormats by rememberSaveable(id) { mutableStateOf(false) }
    var showDownloadDialog by remember(id) { mutableStateOf(false) }

    // Asks for the notification permission first, then runs the download and refreshes the offline state.
    fun download(start: suspend () -> Unit) {
        requestNotificationPermission {
            scope.launch {
                downloadError = null
                try {
                    start()
                    // Refreshes the entries right away, so the result shows before the next poll
                    // tick, which can be up to 5 seconds later.
                    offlineEntries = app.offlineStore.entriesForWork(id).associateBy { it.key }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // If the exception has no message, this sets the error back to null and
                    // nothing is shown.
                    downloadError = e.message
                }
            }
        }
    }

    // Runs once per id. A later load for the same id goes through the retry card or
    // RetryOnConnection, not through this effect.
    LaunchedEffect(id) {
        model.load(id, app.offlineStore)
    }

    RetryOnConnection(state.failure, state.loading, key = id) {
        model.load(id, app.offlineStore)
    }

    // Keyed on the page id, so history is written once per loaded work, not on every state
    // emission.
    LaunchedEffect(state.page?.id) {
        val page = state.page
        if (page != null) {
            app.rememberHistory(HistoryEntry.work(page))
        }
    }

    LaunchedEffect(state.page?.id, owner) {
        val page = state.page ?: return@LaunchedEffect
        try {
            app.libraryStore.resolveWorkTitle(owner, page.id, page.title, page.author, page.cover)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort: the stored title simply stays as it was.
        }
    }

    // Restarting on owner change cancels the old collection. Changes for other owners are ignored.
    LaunchedEffect(owner) {
        app.libraryStore.changes.collect { changedOwner ->
            if (changedOwner == owner) {
                libraryRevision++
            }
        }
    }

    // Maps favourite files saved by the previous app ("legacy_" ids) onto the tracks of this work.
    LaunchedEffect(state.page, owner) {
        val page = state.page ?: return@LaunchedEffect
        try {
            val files = (page.audio?.tracks ?: emptyList()) + (page.video?.tracks ?: emptyList())
            val legacyItems = app.libraryStore.list(owner, LibraryShelf.FAVORITE_FILES)
                .filter { it.workId == page.id && it.id.startsWith("legacy_") }
            for (item in legacyItems) {
                // Items that match no current track are skipped and keep their legacy id.
                val track = LegacyFileResolver.match(item.sourceUrl, files) ?: continue
                app.libraryStore.resolveLegacyFile(
                    owner,
                    item.id,
                    LibraryItem(
                        LibraryShelf.FAVORITE_FILES,
                        "${track.kind}_${track.fileId}",
                        item.title,
                        page.title,
                        page.cover,
                        page.id,
                        track.kind,
                        item.addedAt,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            app.errors.report("Не удалось уточнить избранные файлы прежнего приложения.")
        }
    }

    LaunchedEffect(id, owner, libraryRevision) {
        try {
            favorite = app.libraryStore.contains(owner, LibraryShelf.FAVORITE_WORKS, id.toString())
            later = app.libraryStore.contains(owner, LibraryShelf.LATER_WORKS, id.toString())
            // These sets hold the file ids of the whole shelf, across all works, not only this
            // one.
            favoriteFiles = app.libraryStore.list(owner, LibraryShelf.FAVORITE_FILES).map { it.id }.toSet()
            laterFiles = app.libraryStore.list(owner, LibraryShelf.LATER_FILES).map { it.id }.toSet()
            favoriteAuthors = app.libraryStore.list(owner, LibraryShelf.FAVORITE_AUTHORS)
                .mapNotNull { it.id.toLongOrNull() }
                .toSet()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            app.errors.report("Не удалось прочитать избранное на устройстве.")
        }
    }

    // Polls the offline entries of this work: every second while something is queued, running or paused.
    LaunchedEffect(state.page?.id) {
        // The loop is cancelled and restarted when the page id changes. It does not start until a
        // page has loaded.
        val workId = state.page?.id ?: return@LaunchedEffect
        while (isActive) {
            try {
                val entries = app.offlineStore.entriesForWork(workId)
                offlineEntries = entries.associateBy { it.key }
                // Paused counts as active, so a paused download keeps the 1-second polling.
                val active = entries.any {
                    it.status in setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED)
                }
                delay(if (active) 1000L else 5000L)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                app.errors.report("Не удалось прочитать скачанные файлы.")
                // After a failure, waits 5 seconds before retrying, so a lasting failure is
                // reported at most about every 5 seconds.
                delay(5000L)
            }
        }
    }

    // Reports each new non-null error once. The same message repeated does not rerun this effect.
    LaunchedEffect(state.error) {
        val error = state.error
        if (error != null) {
            (context.applicationContext as DorvoliaApplication).errors.report(error)
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(DorvoliaColors.background),
    ) {
        WorkContent(
            id = id,
            state = state,
            application = app,
            model = model,
            bookReadingProgress = bookReadingProgress,
            fileProgress = fileProgress,
            scope = scope,
            hasPlayer = hasPlayer,
            onBack = onBack,
            onHome = onHome,
            onMedia = onMedia,
            onProfile = onProfile,
            onPlay = onPlay,
            onPlayAll = onPlayAll,
            onMine = onMine,
            onFund = onFund,
            onOpenBook = onOpenBook,
            onAuthor = onAuthor,
            onRelatedWorkAction = onRelatedWorkAction,
        )
    }

    if (showFormats) {
        val page = state.page
        if (page != null) {
            // The sheet only shows while a page is loaded, so the flag can stay true without a
            // sheet on screen.
            BookFormatSheet(
                page.books,
                { showFormats = false },
                { target: BookOpenTarget ->
                    showFormats = false
                    onOpenBook(target)
                },
                bookReadingProgress,
            )
        }
    }

    if (showDownloadDialog) {
        val page = state.page
        if (page != null) {
            AlertDialog(
                onDismissRequest = { showDownloadDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showDownloadDialog = false
                            download { app.offlineStore.enqueueWork(page) }
                        },
                    ) {
                        Text("Скачать")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDownloadDialog = false }) {
                        Text("Отмена")
                    }
                },
                title = { Text("Скачать всё?") },
                text = { Text("Файлы будут доступны без сети.") },
            )
        }
    }
}

@Composable
fun BoxWithConstraintsScope.WorkContent(
    id: Long,
    state: WorkUiState,
    application: DorvoliaApplication,
    model: WorkViewModel,
    bookReadingProgress: Map<BookReadingKey, BookReadingProgress?>,
    fileProgress: Map<String, BookReadingProgress?>,
    scope: CoroutineScope,
    hasPlayer: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onMedia: () -> Unit,
    onProfile: () -> Unit,
    onPlay: (PlaybackQueue, Int) -> Unit,
    onPlayAll: (PlaybackQueue) -> Unit,
    onMine: () -> Unit,
    onFund: () -> Unit,
    onOpenBook: (BookOpenTarget) -> Unit,
    onAuthor: (WorkAuthor) -> Unit,
    onRelatedWorkAction: (Long, HomeContentAction) -> Unit,
) {
    // At 720dp or more, the sidebar layout is used; below that, the body fills the screen alone.
    val wide = maxWidth >= 720.dp

    if (wide) {
        Row(modifier = Modifier.fillMaxSize()) {
            AppSidebar(
                screen = AppScreen.WORK,
                onHome = onHome,
                onMedia = onMedia,
                onProfile = onProfile,
                onMine = onMine,
                onFund = onFund,
            )
            WorkBody(
                id = id,
                state = state,
                application = application,
                model = model,
                bookReadingProgress = bookReadingProgress,
                fileProgress = fileProgress,
                onBack = onBack,
                onPlay = onPlay,
                onPlayAll = onPlayAll,
                onOpenBook = onOpenBook,
                onAuthor = onAuthor,
                onRelatedWorkAction = onRelatedWorkAction,
                isWide = true,
                rowScope = this,
            )
        }
    } else {
        WorkBody(
            id = id,
            state = state,
            application = application,
            model = model,
            bookReadingProgress = bookReadingProgress,
            fileProgress = fileProgress,
            onBack = onBack,
            onPlay = onPlay,
            onPlayAll = onPlayAll,
            onOpenBook = onOpenBook,
            onAuthor = onAuthor,
            onRelatedWorkAction = onRelatedWorkAction,
            isWide = false,
            rowScope = null,
        )
    }
}

@Composable
fun BoxWithConstraintsScope.WorkBody(
    id: Long,
    state: WorkUiState,
    application: DorvoliaApplication,
    model: WorkViewModel,
    bookReadingProgress: Map<BookReadingKey, BookReadingProgress?>,
    fileProgress: Map<String, BookReadingProgress?>,
    onBack: () -> Unit,
    onPlay: (PlaybackQueue, Int) -> Unit,
    onPlayAll: (PlaybackQueue) -> Unit,
    onOpenBook: (BookOpenTarget) -> Unit,
    onAuthor: (WorkAuthor) -> Unit,
    onRelatedWorkAction: (Long, HomeContentAction) -> Unit,
    isWide: Boolean,
    rowScope: RowScope?,
) {
    val modifier = if (isWide && rowScope != null) {
        // Example: at 1100dp wide, the body is capped at 960dp; at 800dp wide, it is capped at
        // 800dp.
        val maxW = if (maxWidth >= 1040.dp) 960.dp else 800.dp
        // weight() is only available inside a RowScope, which is why the row scope is passed in.
        rowScope.run { Modifier.weight(1f).widthIn(max = maxW) }
    } else {
        Modifier.fillMaxSize().padding(18.dp)
    }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(if (isWide) 30.dp else 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Branch order matters. Loading wins over everything, and an error hides a page that is
        // already loaded.
        when {
            state.loading -> LoadingCard(
                application = application,
                modifier = Modifier.fillMaxWidth(),
            )

            state.error != null -> ErrorCard(
                message = state.error ?: "",
                application = application,
                onRetry = { model.load(id, application.offlineStore) },
                modifier = Modifier.fillMaxWidth(),
            )

            state.page != null -> {
                val page = state.page ?: return@Column
                WorkPageSection(
                    page = page,
                    application = application,
                    bookReadingProgress = bookReadingProgress,
                    fileProgress = fileProgress,
                    onBack = onBack,
                    onPlay = { queue, startIndex -> onPlay(queue, startIndex) },
                    onPlayAll = onPlayAll,
                    onOpenBook = onOpenBook,
                    onAuthor = onAuthor,
                    onRelatedWorkAction = onRelatedWorkAction,
                )
            }
        }
    }
}

@Composable
fun WorkPageSection(
    page: WorkPage,
    application: DorvoliaApplication,
    bookReadingProgress: Map<BookReadingKey, BookReadingProgress?>,
    fileProgress: Map<String, BookReadingProgress?>,
    onBack: () -> Unit,
    onPlay: (PlaybackQueue, Int) -> Unit,
    onPlayAll: (PlaybackQueue) -> Unit,
    onOpenBook: (BookOpenTarget) -> Unit,
    onAuthor: (WorkAuthor) -> Unit,
    onRelatedWorkAction: (Long, HomeContentAction) -> Unit,
) {
    WorkHero(
        page = page,
        application = application,
        onPlayAll = onPlayAll,
        onBack = onBack,
        onAuthor = onAuthor,
        modifier = Modifier.fillMaxWidth(),
    )

    if (page.books.isNotEmpty()) {
        SectionHeader(
            title = "Доступные форматы",
            subtitle = "PDF, HTML и FB2 из медиатеки.",
            modifier = Modifier.fillMaxWidth(),
        )
        WorkBookShelf(
            work = page,
            books = page.books,
            readingProgress = bookReadingProgress,
            onOpenBook = onOpenBook,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    val audio = page.audio
    // A section is shown only when its list has tracks, so empty audio or video gets no header.
    if (audio != null && audio.tracks.isNotEmpty()) {
        SectionHeader(
            title = "Аудио",
            subtitle = "Продолжит автоматически по очереди.",
            modifier = Modifier.fillMaxWidth(),
        )
        WorkFileShelf(
            tracks = audio.tracks,
            selectedIndex = -1,
            fileProgress = fileProgress,
            onSelected = { index -> onPlay(audio, index) },
            onPlayAll = { onPlayAll(audio) },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    val video = page.video
    if (video != null && video.tracks.isNotEmpty()) {
        SectionHeader(
            title = "Видео",
            subtitle = "Видео открываются в отдельном окне.",
            modifier = Modifier.fillMaxWidth(),
        )
        WorkFileShelf(
            tracks = video.tracks,
            selectedIndex = -1,
            fileProgress = fileProgress,
            onSelected = { index -> onPlay(video, index) },
            onPlayAll = { onPlayAll(video) },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    RelatedList(
        related = page.related,
        application = application,
        onWorkAction = onRelatedWorkAction,
        modifier = Modifier.fillMaxWidth(),
    )
}
