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

internal fun readInt3(state: MutableIntState): Int = state.intValue

private fun readBoolean6(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun writeBoolean10(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean9(state: MutableState<Boolean>): Boolean = state.value

private fun readStringSet12(state: MutableState<Set<String>>): Set<String> = state.value

private fun readStringSet15(state: MutableState<Set<String>>): Set<String> = state.value

private fun readLongSet18(state: MutableState<Set<Long>>): Set<Long> = state.value

private fun readOfflineEntries21(state: MutableState<Map<String, OfflineEntry>>): Map<String, OfflineEntry> = state.value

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

private fun loadWork(workId: Long, model: WorkViewModel, application: DorvoliaApplication) {
    model.load(workId, application.offlineStore)
}

// Moves the item onto the given shelf in the owner's library; failures are reported, not thrown.
private fun toggle(
    scope: CoroutineScope,
    application: DorvoliaApplication,
    owner: String,
    shelf: LibraryShelf,
    item: LibraryItem,
) {
    scope.launch {
        try {
            application.libraryStore.toggle(owner, item.copy(shelf))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the launched job still ends when the scope is cancelled;
            // the broad Exception catch below would otherwise swallow it and report a false save
            // failure.
            throw e
        } catch (e: Exception) {
            application.errors.report("Не удалось сохранить материал в «Моём».")
        }
    }
}

// The download is started only through the guard, which decides when the block may run.
private fun download(
    runGuarded: (() -> Unit) -> Unit,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    workId: Long,
    downloadState: MutableState<String>,
    offlineEntries: MutableState<Map<String, OfflineEntry>>,
    start: suspend () -> Boolean,
) {
    // Nothing is launched unless the guard invokes the block, so a refused call leaves the
    // download state and entries untouched.
    runGuarded {
        scope.launch {
            // The status text is cleared before start runs, so a message from an earlier attempt
            // never sits beside a new download.
            downloadState.value = ""
            if (start()) {
                // Entries are re-read from the store only when start returns true; on false the
                // previous map stays as it was.
                offlineEntries.value = application.offlineStore.entriesFor(workId)
            }
        }
    }
}

/**
 * Dialog flags, selections and shelves arrive as MutableState so the list content can write them
 * back, while offlineEntries is a plain snapshot for this composition and offlineState is the
 * writable copy.
 */
@Composable
internal fun BoxWithConstraintsScope.workScreenBoxContent(
    hasMiniPlayer: Boolean,
    onRefresh: () -> Unit,
    isLoading: State<Boolean>,
    workId: Long,
    context: Context,
    application: DorvoliaApplication,
    model: WorkViewModel,
    onDownload: suspend () -> Boolean,
    downloadState: MutableState<String>,
    offlineEntries: Map<String, OfflineEntry>,
    isDownloading: MutableState<Boolean>,
    onOpen: (Long) -> Unit,
    scope: CoroutineScope,
    owner: String,
    savedShelves: MutableState<Set<String>>,
    expandedSections: MutableState<Set<String>>,
    selectedTrackIds: MutableState<Set<Long>>,
    offlineState: MutableState<Map<String, OfflineEntry>>,
    onToggleShelf: (LibraryShelf) -> Unit,
    showShelfDialog: MutableState<Boolean>,
    showDownloadDialog: MutableState<Boolean>,
    showShareDialog: MutableState<Boolean>,
    showDeleteDialog: MutableState<Boolean>,
    showInfoDialog: MutableState<Boolean>,
    shelves: Map<String, LibraryShelf>,
    onToggle: (LibraryShelf, LibraryItem) -> Unit,
    showTrackTitles: MutableState<Boolean>,
    onPlayFrom: (Int) -> Unit,
    onPlayTrack: (Int, Boolean) -> Unit,
    onHomeClick: () -> Unit,
    onSearchClick: () -> Unit,
    onLibraryClick: () -> Unit,
    onProfileClick: () -> Unit,
    onMenuClick: () -> Unit,
) {
    // The layout follows the box's full width, which can exceed the 1080 dp cap on the list.
    val layout = HomeLayout.forWidth(maxWidth)

    // The cap comes before fillMaxWidth, so the list fills the width only up to 1080 dp; on a 1400
    // dp box it is 1080 dp wide with 160 dp free on each side.
    LazyColumn(
        modifier = Modifier.widthIn(max = 1080.dp).fillMaxWidth().align(Alignment.TopCenter).bottomBarGlassSource(),
        contentPadding = PaddingValues(
            start = 20.dp,
            end = 20.dp,
            bottom = miniPlayerContentPadding(hasMiniPlayer, 180.dp),
        ),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        workScreenContent(
            onRefresh,
            isLoading,
            workId,
            context,
            application,
            model,
            layout,
            onDownload,
            downloadState,
            offlineEntries,
            onOpen,
            scope,
            owner,
            isDownloading,
            savedShelves,
            expandedSections,
            selectedTrackIds,
            offlineState,
            onToggleShelf,
            showShelfDialog,
            showDownloadDialog,
            showShareDialog,
            shelves,
            onToggle,
            showDeleteDialog,
            showInfoDialog,
            showTrackTitles,
            onPlayFrom,
            onPlayTrack,
            this,
        )
    }

    // The bar is emitted after the list in the same box, so it draws over it; the list's bottom
    // padding keeps the last rows scrollable clear of it.
    MainBottomBar(
        Modifier.align(Alignment.BottomCenter),
        MainTab.MEDIA,
        onHomeClick,
        onSearchClick,
        onLibraryClick,
        onProfileClick,
        onMenuClick,
    ) {
        SiteLinks.open(context, "https://library.example/bible-reader/")
    }
}
