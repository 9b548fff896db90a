/*
 * Renders the page of one media work in Jetpack Compose. WorkScreen collects the WorkViewModel
 * state, the signed-in owner's library shelves and the work's offline entries into remembered
 * state holders. It hands those holders to LazyListScope builders that draw the action row, hero,
 * audio and video categories, books, description, comments and related grids, inside a
 * width-capped frame under the bottom bar. Library toggles and downloads run as coroutines on the
 * screen's scope, and failures go to application.errors instead of being thrown. WorkContent,
 * WorkBody and WorkPageSection build a second layout: a scrolling column that gains a sidebar on
 * wide screens.
 */
package ru.dorvolia.android.ui.work

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.ui.home.HomeLayout
import ru.dorvolia.android.ui.navigation.bottomBarGlassSource
import ru.dorvolia.android.ui.navigation.MainBottomBar
import ru.dorvolia.android.ui.navigation.MainTab
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.player.miniPlayerContentPadding
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LegacyFileResolver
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.openTargets
import ru.dorvolia.android.data.work.openTarget
import ru.dorvolia.android.ui.comments.CackleComments
import androidx.compose.foundation.lazy.LazyItemScope
import org.json.JSONObject
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.offline.OfflineAsset
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.ui.components.SaveForLaterActions
import ru.dorvolia.android.ui.navigation.PageSharing
import ru.dorvolia.android.data.work.downloadTarget
import ru.dorvolia.android.ui.components.ExpandableDescription

/**
 * Returns the holder's current value; reading it during composition subscribes that composition to
 * later changes.
 */
internal fun readInt3(state: MutableIntState): Int = state.intValue

/**
 * This accessor and the ones below read or write a state holder directly, so the list builders can
 * take holders rather than values and always see the latest value when they run.
 */
private fun isFavoriteWork(state: MutableState<Boolean>): Boolean = state.value

/**
 * Used to open the book-format sheet from the hero, and to close it before a book is opened.
 */
private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeBoolean10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLaterWork(state: MutableState<Boolean>): Boolean = state.value

private fun selectedTrackKeys(state: MutableState<Set<String>>): Set<String> = state.value

private fun downloadingTrackKeys(state: MutableState<Set<String>>): Set<String> = state.value

private fun favoriteAuthorIds(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun offlineEntries(state: MutableState<Map<String, OfflineEntry>>): Map<String, OfflineEntry> = state.value

private fun readString24(state: MutableState<String>): String = state.value

private fun readBoolean27(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean28(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean30(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean31(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean33(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean36(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean37(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean39(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean40(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Makes the same load call as the first-load effect, the reconnect retry and the retry buttons,
 * always with the application's offline store.
 */
private fun loadWork(workId: Long, model: WorkViewModel, application: DorvoliaApplication) {
    model.load(workId, application.offlineStore)
}

// Moves the item onto the given shelf in the owner's library; failures are reported, not thrown.
private fun toggleShelf(
    scope: CoroutineScope,
    application: DorvoliaApplication,
    key: String,
    shelf: LibraryShelf,
    item: LibraryItem,
) {
    // Runs on the caller's scope, so a save still pending when the screen leaves composition is
    // cancelled with it.
    scope.launch {
        try {
            // The item's shelf is overwritten with the shelf argument, so the stored item always
            // carries the shelf it is toggled on. Callers pass the owner key as the key.
            application.libraryStore.toggle(key, item.copy(shelf = shelf))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not caught by the general
            // handler below and reported as a save failure.
            throw e
        } catch (e: Exception) {
            application.errors.report("Не удалось сохранить материал в «Моём».")
        }
    }
}

// The download is started only through the guard, which decides when the block may run.
private fun downloadWorkFiles(
    runGuarded: (() -> Unit) -> Unit,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    workId: Long,
    downloadState: MutableState<String>,
    offlineEntries: MutableState<Map<String, OfflineEntry>>,
    start: suspend () -> Boolean,
) {
    // In this file the guard is the notification-permission request, so nothing is launched until
    // that request calls back.
    runGuarded {
        scope.launch {
            // Clears the previous notice before the new download starts, so an old message does
            // not stay next to a fresh attempt.
            downloadState.value = ""
            // Sets the notice, re-reads the entries and reports a failure.
            downloadWork(start, application, workId, downloadState, offlineEntries)
        }
    }
}

/**
 * Work page frame: the list, capped at 1080 dp and centred, with the bottom bar drawn over it.
 * [content] fills the list for the layout of this width.
 */
@Composable
internal fun BoxWithConstraintsScope.workScreenBoxContent(
    hasMiniPlayer: Boolean,
    context: Context,
    onHomeClick: () -> Unit,
    onMediaClick: () -> Unit,
    onFundClick: () -> Unit,
    onMineClick: () -> Unit,
    onProfileClick: () -> Unit,
    content: LazyListScope.(HomeLayout) -> Unit,
) {
    // The layout is picked from the box's maxWidth and passed to the content builder, so the
    // related grids can size themselves for the current width.
    val layout = HomeLayout.forWidth(maxWidth)

    // Width is capped at 1080 dp and centred. Items are 18 dp apart, with 20 dp side padding. The
    // bottom padding comes from miniPlayerContentPadding, given whether a mini player shows and
    // 180 dp, so the last items can scroll clear of the overlaid bar.
    LazyColumn(
        modifier = Modifier.widthIn(max = 1080.dp).fillMaxWidth().align(Alignment.TopCenter).bottomBarGlassSource(),
        contentPadding = PaddingValues(
            start = 20.dp,
            end = 20.dp,
            bottom = miniPlayerContentPadding(hasMiniPlayer, 180.dp),
        ),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The caller's builder adds every item; this frame adds none of its own.
        content(layout)
    }

    // Composed after the list, so it is drawn on top of it at the bottom edge, with the MEDIA tab
    // marked as current.
    MainBottomBar(
        Modifier.align(Alignment.BottomCenter),
        MainTab.MEDIA,
        onHomeClick,
        onMediaClick,
        onFundClick,
        onMineClick,
        onProfileClick,
    ) {
        // The bar's trailing action opens a fixed site page in place of an in-app screen.
        SiteLinks.open(context, "https://library.example/bible-reader/")
    }
}

/**
 * Screen entry point for work id. The view model is keyed by "work:$id", so each work gets its own
 * instance and state. Shelf flags are remembered per id and owner. Offline and download state is
 * remembered per id only. Expand flags are saveable, so they survive configuration changes.
 */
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
    // The State object itself is kept and handed to workScreenItems, which reads .value while it
    // builds the list, so items reflect the latest model state.
    val stateHolder = model.state.collectAsStateWithLifecycle()
    val state by stateHolder
    val context = LocalContext.current
    // Assumes the application class is DorvoliaApplication; every store, the error reporter and
    // the history come from it.
    val app = context.applicationContext as DorvoliaApplication
    val authState by app.auth.state.collectAsStateWithLifecycle()
    // Owner key derived from the signed-in account; every library read and write on this screen
    // uses it, and changing it re-runs the shelf effects.
    val owner = app.playbackStore.ownerKey(authState.ownerId)
    // While the page has not loaded, progress is looked up for an empty book list.
    val bookReadingProgress = rememberBookReadingProgress(app, owner, state.page?.books ?: emptyList())
    // Audio and video tracks are merged into one list, so one progress lookup covers every file of
    // the work.
    val fileProgress = rememberWorkFileProgress(
        app,
        owner,
        (state.page?.audio?.tracks ?: emptyList()) + (state.page?.video?.tracks ?: emptyList()),
    )
    val scope = rememberCoroutineScope()
    val requestNotificationPermission = rememberDownloadNotificationPermission()

    // Serves only as an effect key: bumping it re-reads every shelf below.
    var libraryRevision by remember { mutableIntStateOf(0) }
    // Keyed by id and owner, so a new work or another account starts at false until the shelf
    // effect reads the stored value.
    val favoriteState = remember(id, owner) { mutableStateOf(false) }
    var favorite by favoriteState
    val laterState = remember(id, owner) { mutableStateOf(false) }
    var later by laterState
    val favoriteFilesState = remember(id, owner) { mutableStateOf(emptySet<String>()) }
    var favoriteFiles by favoriteFilesState
    val laterFilesState = remember(id, owner) { mutableStateOf(emptySet<String>()) }
    var laterFiles by laterFilesState
    val favoriteAuthorsState = remember(id, owner) { mutableStateOf(emptySet<Long>()) }
    var favoriteAuthors by favoriteAuthorsState
    // Keyed by id only, because offline entries belong to the device, not to an account.
    val offlineEntriesState = remember(id) { mutableStateOf(emptyMap<String, OfflineEntry>()) }
    var offlineEntries by offlineEntriesState
    var downloadError by remember(id) { mutableStateOf<String?>(null) }
    val downloadNotice = remember(id) { mutableStateOf("") }
    // rememberSaveable keeps the expanded state across configuration changes for the same id.
    var descriptionExpanded by rememberSaveable(id) { mutableStateOf(false) }
    val showAllAudio = rememberSaveable(id) { mutableStateOf(false) }
    val showAllVideo = rememberSaveable(id) { mutableStateOf(false) }
    val showAllBooks = rememberSaveable(id) { mutableStateOf(false) }
    val showFormatsState = rememberSaveable(id) { mutableStateOf(false) }
    var showFormats by showFormatsState
    // Shown by the video category's download action; confirming it downloads the whole work.
    val showDownloadDialogState = remember(id) { mutableStateOf(false) }
    var showDownloadDialog by showDownloadDialogState

    // Asks for the notification permission first, then runs the download and refreshes the offline state.
    fun download(start: suspend () -> Unit) {
        // The block runs only when the permission request calls back, so the download starts after
        // the request has been dealt with.
        requestNotificationPermission {
            scope.launch {
                // Clears the previous error so that a retry starts without the old message.
                downloadError = null
                try {
                    start()
                    // Re-reads the entries right after starting. Without this, the UI could wait
                    // up to five seconds for the next poll to show the queued files.
                    offlineEntries = app.offlineStore.entriesForWork(id).associateBy { it.key }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The message is kept and reported; an exception without a message is
                    // reported with a general text.
                    downloadError = e.message
                    app.errors.report(e.message ?: "Не удалось скачать файлы.", e)
                }
            }
        }
    }

    // Loads on first composition and again whenever id changes.
    LaunchedEffect(id) {
        model.load(id, app.offlineStore)
    }

    // Hands the failure and loading flags to RetryOnConnection; its block reloads the same work,
    // keyed by id.
    RetryOnConnection(state.failure, state.loading, key = id) {
        model.load(id, app.offlineStore)
    }

    // Keyed by page id rather than by the whole state, so history is written once per loaded work,
    // not on every state emission.
    LaunchedEffect(state.page?.id) {
        val page = state.page
        if (page != null) {
            app.rememberHistory(HistoryEntry.work(page))
        }
    }

    LaunchedEffect(state.page?.id, owner) {
        val page = state.page ?: return@LaunchedEffect
        try {
            // Passes the loaded title, author and cover to the library store for this owner and
            // work.
            app.libraryStore.resolveWorkTitle(owner, page.id, page.title, page.author, page.cover)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Best effort: the stored title simply stays as it was.
        }
    }

    // Listens for library changes for as long as the owner is the same; a new owner restarts the
    // collection with the new key.
    LaunchedEffect(owner) {
        app.libraryStore.changes.collect { changedOwner ->
            if (changedOwner == owner) {
                // Bumping the revision restarts the shelf-reading effect, so favourites changed
                // elsewhere show up here.
                libraryRevision++
            }
        }
    }

    // Maps favourite files saved by the previous app ("legacy_" ids) onto the tracks of this work.
    LaunchedEffect(state.page, owner) {
        // Keyed on the whole page, so a reload with new track data tries the matching again.
        val page = state.page ?: return@LaunchedEffect
        try {
            val files = (page.audio?.tracks ?: emptyList()) + (page.video?.tracks ?: emptyList())
            // Only favourite-file items that belong to this work and have the "legacy_" prefix are
            // candidates.
            val legacyItems = app.libraryStore.list(owner, LibraryShelf.FAVORITE_FILES)
                .filter { it.workId == page.id && it.id.startsWith("legacy_") }
            for (item in legacyItems) {
                // An item with no matching track is left as it is and tried again on the next run.
                val track = LegacyFileResolver.match(item.sourceUrl, files) ?: continue
                // The replacement id is "${kind}_${fileId}", for example "audio_42" for audio file
                // 42. This is the same key workTrackItem builds, so the star shows on the matched
                // row. Title and addedAt are kept from the old item.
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
            // Any failure stops the remaining items for this run and is reported once.
            app.errors.report("Не удалось уточнить избранные файлы прежнего приложения.")
        }
    }

    // Re-reads every shelf when the work, the owner or the library revision changes.
    LaunchedEffect(id, owner, libraryRevision) {
        try {
            // Works are stored on their shelves under the decimal string of the id.
            favorite = app.libraryStore.contains(owner, LibraryShelf.FAVORITE_WORKS, id.toString())
            later = app.libraryStore.contains(owner, LibraryShelf.LATER_WORKS, id.toString())
            // File shelves are read whole, across all works. The rows check their "kind_fileId"
            // key against these sets.
            favoriteFiles = app.libraryStore.list(owner, LibraryShelf.FAVORITE_FILES).map { it.id }.toSet()
            laterFiles = app.libraryStore.list(owner, LibraryShelf.LATER_FILES).map { it.id }.toSet()
            // Author ids are stored as strings; any that do not parse as Long are dropped, not
            // reported.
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
        // Waits for a loaded page; a different page id cancels this loop and starts a new one.
        val workId = state.page?.id ?: return@LaunchedEffect
        while (isActive) {
            try {
                val entries = app.offlineStore.entriesForWork(workId)
                offlineEntries = entries.associateBy { it.key }
                // An entry that is queued, running or paused counts as active, which keeps the
                // faster poll.
                val active = entries.any {
                    it.status in setOf(OfflineStatus.QUEUED, OfflineStatus.RUNNING, OfflineStatus.PAUSED)
                }
                // Polls every 1000 ms while anything is active, otherwise every 5000 ms.
                delay(if (active) 1000L else 5000L)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                app.errors.report("Не удалось прочитать скачанные файлы.")
                // After a failure the loop keeps going, so a store that keeps failing produces one
                // report about every five seconds.
                delay(5000L)
            }
        }
    }

    // Reports each new error value once; the same message twice in a row does not restart the
    // effect.
    LaunchedEffect(state.error) {
        val error = state.error
        if (error != null) {
            (context.applicationContext as DorvoliaApplication).errors.report(error)
        }
    }

    // BoxWithConstraints supplies the maxWidth that workScreenBoxContent uses to choose the
    // layout.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(DorvoliaColors.background),
    ) {
        // The state holders are passed rather than their values, so the list builders read and
        // write the same state that the effects above update.
        workScreenBoxContent(hasPlayer, context, onHome, onMedia, onFund, onMine, onProfile) { layout ->
            workScreenItems(
                onBack, stateHolder, id, context, app, model, layout, onPlayAll, showFormatsState,
                bookReadingProgress, onAuthor, scope, owner, favoriteAuthorsState, favoriteState, laterState,
                showAllAudio, showAllVideo, requestNotificationPermission, downloadNotice, offlineEntriesState,
                showDownloadDialogState, fileProgress, onPlay, favoriteFilesState, laterFilesState, showAllBooks,
                onOpenBook, onRelatedWorkAction,
            )
        }
    }

    // The format sheet needs a loaded page. Choosing a target closes the sheet before the book
    // opens.
    if (showFormats) {
        val page = state.page
        if (page != null) {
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

    // Shown from the video category. Confirming enqueues the whole work through download, which
    // asks for the notification permission first and then re-reads the offline entries.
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

/**
 * Second layout of the same page. From 720 dp it puts a sidebar and the body in a row; below that
 * it shows the body alone.
 */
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
    // The threshold is checked against the box's width, so it follows the space the parent gives,
    // not the screen size.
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
            // The qualified receiver makes WorkBody read the outer box's maxWidth, while the Row's
            // own scope goes in as rowScope so that weight can be used.
            this@WorkContent.WorkBody(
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

/**
 * Chooses the body modifier from isWide and rowScope, then shows exactly one of loading, error or
 * page content in a vertically scrolling column.
 */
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
        // Wide bodies are capped at 960 dp when at least 1040 dp is available, otherwise at 800
        // dp.
        val maxW = if (maxWidth >= 1040.dp) 960.dp else 800.dp
        // weight is only defined in RowScope, so the modifier is built inside rowScope.
        rowScope.run { Modifier.weight(1f).widthIn(max = maxW) }
    } else {
        Modifier.fillMaxSize().padding(18.dp)
    }

    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(if (isWide) 30.dp else 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Order matters: loading wins over error and error wins over page, so a loaded page is
        // hidden while a reload runs.
        when {
            state.loading -> LoadingCard(
                application = application,
                modifier = Modifier.fillMaxWidth(),
            )

            // Reloads the same work with the application's offline store when retried.
            state.error != null -> ErrorCard(
                message = state.error ?: "",
                application = application,
                onRetry = { model.load(id, application.offlineStore) },
                modifier = Modifier.fillMaxWidth(),
            )

            state.page != null -> {
                // A local copy is taken because the property cannot be smart-cast; the elvis
                // return only guards that cast.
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

/**
 * Lays out the hero and then the book, audio and video sections of the column layout, skipping
 * each section that has nothing to show, and ends with related works.
 */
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
    // Read opens the first book that has an open target; with none, the tap does nothing.
    WorkHero(
        page = page,
        onPlayAll = onPlayAll,
        onRead = { page.books.firstNotNullOfOrNull { it.openTarget() }?.let(onOpenBook) },
    )

    // The books section, header included, appears only when the work has books.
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
    if (audio != null && audio.tracks.isNotEmpty()) {
        SectionHeader(
            title = "Аудио",
            subtitle = "Продолжит автоматически по очереди.",
            modifier = Modifier.fillMaxWidth(),
        )
        // -1 marks no row as selected. A tap plays the audio queue from the tapped index.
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
        // Video rows play through the same callback as audio, with the video queue.
        WorkFileShelf(
            tracks = video.tracks,
            selectedIndex = -1,
            fileProgress = fileProgress,
            onSelected = { index -> onPlay(video, index) },
            onPlayAll = { onPlayAll(video) },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Related works are always added; what shows for an empty list is left to RelatedList.
    RelatedList(
        related = page.related,
        application = application,
        onWorkAction = onRelatedWorkAction,
        modifier = Modifier.fillMaxWidth(),
    )
}

// Fills the lazy list of a work page: action row, loading and error states, media
// categories, description, external link, comments and related-work grids.
private fun LazyListScope.workScreenItems(
    onBack: () -> Unit,
    uiState: State<WorkUiState>,
    workId: Long,
    context: Context,
    application: DorvoliaApplication,
    model: WorkViewModel,
    layout: HomeLayout,
    onPlayQueue: (PlaybackQueue) -> Unit,
    bookPickerVisible: MutableState<Boolean>,
    fileStates: Map<BookReadingKey, BookReadingProgress>,
    onHeroEvent: (WorkAuthor) -> Unit,
    scope: CoroutineScope,
    application_origin: String,
    heroState: MutableState<Set<Long>>,
    heroExtraState: MutableState<Boolean>,
    heroDialogState: MutableState<Boolean>,
    audioExpanded: MutableState<Boolean>,
    videoExpanded: MutableState<Boolean>,
    onDownloadRequest: (() -> Unit) -> Unit,
    downloadNotice: MutableState<String>,
    activeDownloads: MutableState<Map<String, OfflineEntry>>,
    videoDownloadVisible: MutableState<Boolean>,
    trackStates: Map<Long, FilePosition>,
    onTrackAction: (PlaybackQueue, Int) -> Unit,
    trackMenuState: MutableState<Set<String>>,
    trackDialogState: MutableState<Set<String>>,
    booksExpanded: MutableState<Boolean>,
    onOpenBook: (BookOpenTarget) -> Unit,
    onCardAction: (Long, HomeContentAction) -> Unit,
) {
    // WorkScreen passes the owner key in this parameter, so origin is the key behind every library
    // toggle in the list.
    val origin = application_origin
    // Every item has a fixed key, so Compose keeps each item's state when others appear or
    // disappear.
    item(key = "actions") {
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // The share button appears only when the page has a web address.
            uiState.value.page?.webUrl?.let { webUrl ->
                IconButton(onClick = { shareWorkLink(workId, context, webUrl, application, uiState) }) {
                    Icon(Icons.Default.Share, contentDescription = null)
                }
            }
        }
    }
    // The spinner shows only before the first page arrives; a reload with a page already loaded
    // keeps the content visible.
    if (uiState.value.loading && uiState.value.page == null) {
        item(key = "loading") {
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
    // An error item is added even when a page is present, so the message and the page content can
    // show together.
    uiState.value.error?.let { error ->
        item(key = "error") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(error, color = DorvoliaColors.error)
                Text(
                    "Повторить",
                    modifier = Modifier.clickable { retryWorkLoad(model, workId, application) },
                    color = DorvoliaColors.ink,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
    // Without a page, the list stops after the action row and any loading or error item.
    val page = uiState.value.page ?: return
    item(key = "hero") {
        workHeroItem(
            page, onPlayQueue, bookPickerVisible, fileStates, onHeroEvent, scope, application, origin, context,
            heroState, heroExtraState, heroDialogState,
        )
    }
    // Video is listed before audio, and a category is added only when its queue exists.
    for ((kind, queue) in listOf("video" to page.video, "audio" to page.audio)) {
        if (queue != null) {
            val isAudio = kind == "audio"
            workFileCategory(
                kind,
                if (isAudio) "Аудио" else "Видео",
                queue.tracks,
                if (isAudio) audioExpanded.value else videoExpanded.value,
                {
                    // Each kind toggles its own saveable flag, so audio and video expand
                    // independently.
                    if (isAudio) {
                        audioExpanded.value = !audioExpanded.value
                    } else {
                        videoExpanded.value = !videoExpanded.value
                    }
                },
                if (isAudio) "Слушать" else "Смотреть",
                if (isAudio) Icons.Default.Headphones else Icons.Default.OndemandVideo,
                { onPlayQueue(queue) },
                { it.id },
                {
                    if (isAudio) {
                        // Audio downloads go through the permission guard and enqueue every audio
                        // file of the page, with progress notices written to downloadNotice.
                        downloadWorkFiles(
                            onDownloadRequest, scope, application, workId, downloadNotice, activeDownloads,
                        ) { enqueueAudio(application, page) }
                    } else {
                        // This holder is the screen's download dialog flag, so the video action
                        // asks before downloading the whole work.
                        videoDownloadVisible.value = true
                    }
                },
            ) { index, track ->
                workTrackItem(
                    kind, track, trackStates, onTrackAction, queue, page, scope, application, origin, isAudio, context,
                    trackMenuState, trackDialogState, activeDownloads, onDownloadRequest, downloadNotice, workId,
                    index,
                )
            }
        }
    }
    // The "Read" label is null when no book has an open target; the action opens the format sheet.
    workFileCategory(
        "books",
        "Книги",
        page.books,
        booksExpanded.value,
        { booksExpanded.value = !booksExpanded.value },
        if (page.books.any { it.openTargets().isNotEmpty() }) "Читать" else null,
        Icons.AutoMirrored.Filled.MenuBook,
        { bookPickerVisible.value = true },
        { it.fileId.toString() },
    ) { index, book ->
        bookRow(page, onOpenBook, context, application, bookDownloads(activeDownloads.value), activeDownloads, book)
    }
    // The notice item appears only while the notice text is not empty.
    downloadNotice.value.takeIf { it.isNotEmpty() }?.let { notice ->
        item(key = "download-notice") {
            Text(notice, color = DorvoliaColors.muted, fontSize = 12.sp)
        }
    }
    // The full description is skipped when it only repeats the annotation.
    page.fullDescription
        ?.takeIf { it.trim() != page.annotation?.trim() }
        ?.let { description ->
            item(key = "description") {
                WorkDescription(description)
            }
        }
    // Shown only for works flagged as having external video; the row opens the page's web address.
    if (page.hasExternalVideo) {
        item(key = "external") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(DorvoliaColors.surface)
                    .clickable { openExternalVideo(context, page) }
                    .padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.OpenInBrowser, contentDescription = null)
                Spacer(Modifier.width(12.dp))
                Text("Внешнее видео — открыть на сайте")
            }
        }
    }
    // Counts as empty only when audio and video are null, there are no books and there is no
    // external video; an audio queue with no tracks still counts as present.
    if (page.audio == null && page.video == null && page.books.isEmpty() && !page.hasExternalVideo) {
        item(key = "empty") {
            Text("Материалы пока недоступны", color = DorvoliaColors.muted)
        }
    }
    item(key = "comments") {
        // Pages without a web address fall back to the site's work path built from the page id.
        CackleComments(page.webUrl ?: "https://dorvolia.ru/media/work/${page.id}/")
    }
    // Cards open the work on the site by path; their other actions go to onCardAction with the
    // card id.
    workRelatedGrid(
        "Другие произведения автора",
        page.authorOtherWorks,
        layout,
        "work-author",
        { id -> SiteLinks.open(context, "/media/work/$id") },
        { card, action -> onCardAction(card.id, action) },
    )
    // Recommendations leave out this work and the author's other works shown above.
    val authorWorkIds = page.authorOtherWorks.map { it.id }.toSet()
    // For example, with page id 7 and the author's works {3, 5}, recommendations [3, 7, 9] become
    // [9].
    workRelatedGrid(
        "С этим часто открывают",
        uiState.value.recommendations.filter { it.id != page.id && it.id !in authorWorkIds },
        layout,
        "work-recommendation",
        { id -> SiteLinks.open(context, "/media/work/$id") },
        { card, action -> onCardAction(card.id, action) },
    )
}

/**
 * Logs the share before trying it. If the system share sheet cannot be opened, an error is
 * reported; with no page loaded, the title is empty.
 */
private fun shareWorkLink(
    workId: Long,
    context: Context,
    url: String,
    application: DorvoliaApplication,
    state: State<WorkUiState>,
) {
    AppTelemetry.contentAction(AnalyticsContent.WORK, AnalyticsAction.SHARE, workId)
    if (!PageSharing.open(context, url, state.value.page?.title ?: "")) {
        application.errors.report("Не удалось открыть системное меню отправки.")
    }
}

/**
 * Called by the error item's retry text.
 */
private fun retryWorkLoad(model: WorkViewModel, workId: Long, application: DorvoliaApplication) {
    model.load(workId, application.offlineStore)
}

/**
 * Hero item of the list. Play-all goes to the queue callback, the read action opens the format
 * sheet, and the hero gets the latest reading progress of the work's books, with authors and save
 * actions below.
 */
@Composable
private fun LazyItemScope.workHeroItem(
    page: WorkPage,
    onOpenBook: (PlaybackQueue) -> Unit,
    sheetOpen: MutableState<Boolean>,
    progress: Map<BookReadingKey, BookReadingProgress>,
    onAuthor: (WorkAuthor) -> Unit,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    url: String,
    context: Context,
    favoriteAuthorIds: MutableState<Set<Long>>,
    favoriteWork: MutableState<Boolean>,
    laterWork: MutableState<Boolean>,
) {
    WorkHero(
        page,
        onOpenBook,
        { setFlag(sheetOpen, true) },
        latestWorkReadingProgress(page.books, progress),
    ) {
        // workDetails writes only through toggleShelf; the flags it shows come back from the shelf
        // effect after the library changes.
        workDetails(
            page = page,
            onAuthor = onAuthor,
            scope = scope,
            application = application,
            url = url,
            context = context,
            favoriteAuthors = favoriteAuthorIds,
            favoriteWork = favoriteWork,
            laterWork = laterWork,
        )
    }
}

/**
 * Shows authors and categories when either list is present, then the favourite and save-for-later
 * toggles for the work.
 */
@Composable
private fun workDetails(
    page: WorkPage,
    onAuthor: (WorkAuthor) -> Unit,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    url: String,
    context: Context,
    favoriteAuthors: MutableState<Set<Long>>,
    favoriteWork: MutableState<Boolean>,
    laterWork: MutableState<Boolean>,
) {
    if (page.authors.isNotEmpty() || page.categories.isNotEmpty()) {
        // Authors are saved under their id as a string, the same form the shelf effect parses back
        // to Long. The foreign-agent notice is kept in syncJson.
        WorkAuthors(
            page.authors,
            favoriteAuthorIds(favoriteAuthors),
            onAuthor,
            { author ->
                toggleShelf(
                    scope,
                    application,
                    url,
                    LibraryShelf.FAVORITE_AUTHORS,
                    LibraryItem(
                        shelf = LibraryShelf.FAVORITE_AUTHORS,
                        id = author.id.toString(),
                        title = author.name,
                        subtitle = "Автор произведения",
                        imageUrl = page.cover,
                        sourceUrl = author.href,
                        syncJson = JSONObject()
                            .put("foreignAgentNotice", author.foreignAgentNotice)
                            .toString(),
                    ),
                )
            },
            page.categories,
            { category -> SiteLinks.open(context, category.href) },
        )
    }
    // Both flags are read from holders filled by the shelf effect, so they change only after the
    // store reports the toggle.
    SaveForLaterActions(
        favorite = isFavoriteWork(favoriteWork),
        later = isLaterWork(laterWork),
        onFavorite = {
            toggleShelf(
                scope,
                application,
                url,
                LibraryShelf.FAVORITE_WORKS,
                LibraryItem.work(LibraryShelf.FAVORITE_WORKS, page),
            )
        },
        onLater = {
            toggleShelf(
                scope,
                application,
                url,
                LibraryShelf.LATER_WORKS,
                LibraryItem.work(LibraryShelf.LATER_WORKS, page),
            )
        },
    )
}

/**
 * Builds one track row. It is called with the category kind as url, the owner key as url1, isAudio
 * as allowShare, the permission guard as reportError, the download notice as downloadPrompt and
 * the work id as listKey.
 */
@Composable
private fun workTrackItem(
    url: String,
    track: PlaybackTrack,
    chapterProgress: Map<Long, FilePosition>,
    play: (PlaybackQueue, Int) -> Unit,
    queue: PlaybackQueue,
    page: WorkPage,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    url1: String,
    allowShare: Boolean,
    context: Context,
    selectedTracks: MutableState<Set<String>>,
    downloadingTracks: MutableState<Set<String>>,
    offline: MutableState<Map<String, OfflineEntry>>,
    reportError: (() -> Unit) -> Unit,
    downloadPrompt: MutableState<String>,
    listKey: Long,
    index: Int,
) {
    // For example, "audio" and fileId 42 give "audio_42", the id used on the file shelves and by
    // the legacy matching.
    val trackKey = "${url}_${track.fileId}"
    // The favourite and later marks are membership checks of trackKey in the shelf sets. The
    // offline entry is looked up by the track's asset key, and is null when there is no asset.
    WorkTrackRow(
        index,
        track.title,
        track.durationSeconds,
        { invokeQueue(play, queue, index) },
        trackKey in selectedTrackKeys(selectedTracks),
        trackKey in downloadingTrackKeys(downloadingTracks),
        { toggleTrackShelf(trackKey, track, page, url, scope, application, url1) },
        { toggleTrackLater(trackKey, track, page, url, scope, application, url1) },
        OfflineAsset.track(track)?.let { offlineEntries(offline)[it.key] },
        // Tracks without an offline asset cannot be downloaded.
        track.takeIf { OfflineAsset.track(it) != null }?.let {
            {
                // A single-track download uses the same guard and notice as the audio category.
                downloadWorkFiles(reportError, scope, application, listKey, downloadPrompt, offline) {
                    application.offlineStore.enqueueTrack(page, it)
                }
            }
        },
        { shareTrack(allowShare, track, page, context, url, application) },
        // A saved position only applies to a file of the same kind.
        chapterProgress[track.fileId]?.takeIf { it.kind == track.kind },
    )
}

/**
 * Plays the queue starting at the row's index.
 */
private fun invokeQueue(playQueue: (PlaybackQueue, Int) -> Unit, queue: PlaybackQueue, index: Int) {
    playQueue(queue, index)
}

/**
 * Toggles the track on the favourite-files shelf under the owner key. The id is the "kind_fileId"
 * key, so the saved item matches what the row checks.
 */
private fun toggleTrackShelf(
    itemId: String,
    track: PlaybackTrack,
    page: WorkPage,
    authorUrl: String,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    key: String,
) {
    toggleShelf(
        scope = scope,
        application = application,
        key = key,
        shelf = LibraryShelf.FAVORITE_FILES,
        item = LibraryItem(
            shelf = LibraryShelf.FAVORITE_FILES,
            id = itemId,
            title = track.title,
            subtitle = page.title,
            imageUrl = page.cover,
            workId = page.id,
            kind = track.kind,
        ),
    )
}

/**
 * Same as toggleTrackShelf, but on the later-files shelf.
 */
private fun toggleTrackLater(
    itemId: String,
    track: PlaybackTrack,
    page: WorkPage,
    authorUrl: String,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    key: String,
) {
    toggleShelf(
        scope = scope,
        application = application,
        key = key,
        shelf = LibraryShelf.LATER_FILES,
        item = LibraryItem(
            shelf = LibraryShelf.LATER_FILES,
            id = itemId,
            title = track.title,
            subtitle = page.title,
            imageUrl = page.cover,
            workId = page.id,
            kind = track.kind,
        ),
    )
}

/**
 * The audio flag picks the analytics content type. The shared address comes from
 * PageSharing.fileUrl, and a failure to open the share sheet is reported.
 */
private fun shareTrack(
    audio: Boolean,
    track: PlaybackTrack,
    page: WorkPage,
    context: Context,
    baseUrl: String,
    application: DorvoliaApplication,
) {
    AppTelemetry.contentAction(
        content = if (audio) AnalyticsContent.AUDIO else AnalyticsContent.VIDEO,
        action = AnalyticsAction.SHARE,
        contentId = track.fileId,
        workId = page.id,
    )
    if (!PageSharing.open(
            context = context,
            url = PageSharing.fileUrl(baseUrl, track.fileId),
            title = track.title,
        )
    ) {
        application.errors.report("Не удалось поделиться страницей файла.")
    }
}

/**
 * Book row. The download action opens the book's download target for the chosen format instead of
 * enqueuing it offline; sharing logs analytics and then opens the share sheet.
 */
@Composable
private fun bookRow(
    page: WorkPage,
    openBook: (BookOpenTarget) -> Unit,
    context: Context,
    application: DorvoliaApplication,
    downloading: Map<String, BookDownloadProgress>,
    offlineEntriesState: MutableState<Map<String, OfflineEntry>>,
    book: WorkBook,
) {
    // Offline entries are read from the holder each time the row is composed, so polled updates
    // reach the row.
    WorkBookRow(
    id = page.id,
    book = book,
    offlineEntries = offlineEntries(offlineEntriesState),
    downloadBook = { selectedBook, format, _ ->
    openBook(selectedBook.downloadTarget(format))
    },
    openBook = openBook,
    shareBook = {
    AppTelemetry.contentAction(AnalyticsContent.BOOK, AnalyticsAction.SHARE, book.fileId, page.id)
    if (!PageSharing.open(
    context = context,
    // Pages without a web address fall back to the site's work path.
    url = PageSharing.bookUrl(book, page.webUrl ?: "https://library.example/work/${page.id}/"),
    title = book.title,
    )
    ) {
    // Reported only when the share sheet could not be opened.
    application.errors.report("Не удалось поделиться страницей книги.")
    }
    },
    downloadedOfflineEntries = downloading,
    )
}

/**
 * Passes the page's web address, which may be null, straight to SiteLinks.
 */
private fun openExternalVideo(context: Context, page: WorkPage) {
    SiteLinks.open(context, page.webUrl)
}

/**
 * The flag is cleared before the book opens, so the sheet is already closed when navigation
 * happens.
 */
private fun openBook(openBook: (BookOpenTarget) -> Unit, actionsOpenState: MutableState<Boolean>, target: BookOpenTarget) {
    setFlag(actionsOpenState, false)
    openBook(target)
}

/**
 * Long descriptions start collapsed to five lines.
 */
@Composable
private fun WorkDescription(text: String) {
    ExpandableDescription(text = text, collapsedLines = 5)
}
