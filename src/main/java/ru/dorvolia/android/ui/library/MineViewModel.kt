/*
 * Holds the Mine screen state: library shelves, history, device downloads and the rail order, all
 * in one StateFlow that the handler classes beside this class update through `update`. The init
 * block starts four collectors: owner changes from auth, offline store changes, active reader
 * downloads and screen visibility. It also reads the rail order once. Library and history loads
 * take the owner and generation they were started for and drop their result when `current` no
 * longer matches. `visibleContent` derives what the screen shows: it hides unavailable works that
 * are not stored locally and copies foreign agent notices into cards.
 */
package ru.dorvolia.android.ui.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.library.MineRailOrderStore
import ru.dorvolia.android.data.media.MediaCatalogApi
import ru.dorvolia.android.data.media.MediaWorkAvailability
import ru.dorvolia.android.data.network.ApiResult

/**
 * Shelves whose items can point at catalogue works; only these are checked for availability and
 * notices.
 */
private val mediaShelves = setOf(
    LibraryShelf.FAVORITE_WORKS, LibraryShelf.LATER_WORKS,
    LibraryShelf.FAVORITE_FILES, LibraryShelf.LATER_FILES,
)
/**
 * History kinds treated as media entries, as opposed to any other kinds.
 */
private val mediaHistoryKinds = setOf(
    HistoryKind.WORK, HistoryKind.AUDIO, HistoryKind.VIDEO, HistoryKind.BOOK,
)

/**
 * Work ids to check against the catalogue, drawn from media shelves and media history. Null and
 * non-positive ids are dropped, and the list is deduplicated and sorted so the same set always
 * yields an equal list: shelf ids [5, 3] and history ids [3, 0] give [3, 5].
 */
internal fun MineState.catalogueIds(): List<Long> =
    (
        libraryItems.filterKeys { it in mediaShelves }.values.flatten().mapNotNull { it.workId } +
            history.filter { it.kind in mediaHistoryKinds }.mapNotNull { it.workId }
        )
        .filter { it > 0 }
        .distinct()
        .sorted()

/**
 * A work counts as local when it is downloaded or saved as a book, and local works stay visible
 * even when reported unavailable. With unavailableWorks {7, 9} and download 9, only 7 is hidden.
 */
fun MineState.visibleContent(): MineState {
    val localIds = downloaded.map { it.page.id }.toSet() +
        savedBooks.map { it.workId }
    // With duplicate download ids, the last entry's notice wins.
    val localNotices = downloaded.associate { it.page.id to it.page.foreignAgentNotice }
    val hidden = unavailableWorks - localIds
    // Server-provided notices take precedence over those of downloaded works, even when null.
    fun notice(id: Long?) = if (foreignAgentNotices.containsKey(id)) foreignAgentNotices[id] else localNotices[id]
    // Shelves outside mediaShelves pass through untouched.
    val items = libraryItems.mapValues { (shelf, values) ->
        if (shelf !in mediaShelves) values
        else values.filter { it.workId !in hidden }.map { item ->
            if (item.workId in foreignAgentNotices || item.workId in localNotices) {
                // A null or unparsable syncJson starts from an empty object instead of failing the
                // whole derivation.
                val json = runCatching { item.syncJson?.let(::JSONObject) }.getOrNull() ?: JSONObject()
                // With org.json, putting a null value removes the key, so a null server notice
                // clears any notice the JSON held.
                item.copy(syncJson = json.put("foreignAgentNotice", notice(item.workId)).toString())
            } else item
        }
    }
    // For history, a null notice from either source falls back to the entry's own notice instead
    // of clearing it.
    return copy(
        libraryItems = items,
        history = history.filterNot { it.kind in mediaHistoryKinds && it.workId in hidden }
            .map { it.copy(foreignAgentNotice = notice(it.workId) ?: it.foreignAgentNotice) },
    )
}

/**
 * Holds the Mine state for the current owner and runs its loads, removals and download polling
 * through the handler classes beside it.
 */
class MineViewModel(
    val app: DorvoliaApplication,
    internal val checkAvailability: suspend (List<Long>) -> ApiResult<MediaWorkAvailability> =
        MediaCatalogApi()::workAvailability,
) : ViewModel() {
    /** active: the screen is shown; downloads: a download rail is on screen. */
    data class Visibility(val active: Boolean = false, val downloads: Boolean = false)

    /**
     * Internal so the handler classes can write the state directly.
     */
    internal val mutable = MutableStateFlow(MineState())
    val state: StateFlow<MineState> = mutable.asStateFlow()
    private val mutableVisibility = MutableStateFlow(Visibility())
    val visibility: StateFlow<Visibility> = mutableVisibility.asStateFlow()

    /** Bumped by every download change; the visibility watcher rereads when it moves. */
    @Volatile
    var downloadRevision = 0L

    init {
        viewModelScope.launch {
            // distinctUntilChanged skips repeated equal auth emissions, and collectLatest cancels
            // the handler still running for the previous value when a new one arrives.
            AuthTripleFlow(app.auth.state).distinctUntilChanged().collectLatest(OwnerChangeHandler(this@MineViewModel)::invoke)
        }
        // Each offline store change goes to RevisionBumpCollector.
        viewModelScope.launch { app.offlineStore.changes.collect(RevisionBumpCollector(this@MineViewModel)) }
        viewModelScope.launch {
            ActiveDownloadsFlow(app.readerDownloads.state).distinctUntilChanged().collect(RevisionSetCollector(this@MineViewModel))
        }
        // collectLatest restarts the watcher on every visibility change and cancels the previous
        // run.
        viewModelScope.launch { visibility.collectLatest(VisibilityWatcher(this@MineViewModel)) }
        reloadOrder()
    }

    /**
     * MutableStateFlow.update may rerun the transform when writes race, so the transform should
     * have no side effects.
     */
    fun update(transform: (MineState) -> MineState) = mutable.update(transform)

    /** True while owner and generation are still the ones a load was started for. */
    internal fun current(owner: String, generation: Long): Boolean =
        mutable.value.owner == owner && mutable.value.generation == generation

    /**
     * By default the downloads flag keeps its current value.
     */
    fun setActive(active: Boolean, downloads: Boolean = mutableVisibility.value.downloads) {
        mutableVisibility.value = Visibility(active, downloads)
    }

    fun message(text: String?) = update { it.copy(message = text) }

    fun reloadOrder() {
        viewModelScope.launch {
            // If the order store throws, every rail is used in declaration order. Cancellation is
            // rethrown so the coroutine still stops.
            val order = try {
                MineRailOrderStore(app).read()
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                MineRail.entries.toList()
            }
            update { it.copy(order = order, orderLoaded = true) }
        }
    }

    internal suspend fun loadLibrary(owner: String, generation: Long) {
        try {
            // Shelves are read one after another, and a failure on any shelf discards them all.
            val items = LibraryShelf.entries.associateWith { app.libraryStore.list(owner, it) }
            // Results are dropped if the owner or generation changed while reading.
            if (current(owner, generation)) update { it.copy(libraryItems = items, loading = false, loadedOnce = true) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            if (current(owner, generation)) update { it.copy(loading = false, message = "Не удалось загрузить библиотеку.") }
        }
    }

    internal suspend fun loadHistory(owner: String, generation: Long) {
        try {
            val history = app.historyStore.list(owner)
            if (current(owner, generation)) update { it.copy(history = history, historyLoading = false) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            if (current(owner, generation)) update { it.copy(historyLoading = false, message = "Не удалось загрузить историю.") }
        }
    }

    /**
     * The emitted string is ignored, and each emission rereads the whole history.
     */
    internal fun historyCollector(owner: String, generation: Long): suspend (String) -> Unit =
        { loadHistory(owner, generation) }

    /** Downloads belong to the device, not the owner, so they survive an owner change. */
    suspend fun readDownloads() {
        // There is no owner or generation check here, because downloads are device-wide.
        try {
            val works = app.offlineStore.listWorks()
            val books = app.readerStore.listOfflineBooks()
            update { it.copy(downloaded = works, savedBooks = books, downloadsLoading = false) }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            update { it.copy(downloadsLoading = false) }
        }
    }

    /** Stores artwork the cache found for media cards that have none, or asks the cache for it. */
    internal suspend fun repairMetadata(
        owner: String,
        generation: Long,
        shelves: Map<LibraryShelf, List<LibraryItem>>,
        history: List<HistoryEntry>,
        images: Map<Long, String>,
    ) {
        // Only work shelves are repaired; file shelves are not.
        val libraryIds = shelves.filterKeys { it == LibraryShelf.FAVORITE_WORKS || it == LibraryShelf.LATER_WORKS }
            .values.flatten().filter { it.imageUrl.isNullOrBlank() }.mapNotNull { it.workId }
        val historyIds = history.filter { it.kind in mediaHistoryKinds && it.imageUrl.isNullOrBlank() }.mapNotNull { it.workId }
        try {
            // `current` is checked before each work, so an owner change stops the loop partway.
            for (workId in (libraryIds + historyIds).filter { it > 0 }.distinct()) {
                if (!current(owner, generation)) return
                val image = images[workId]
                // Works with no cached image trigger a request and are skipped for this pass.
                if (image == null) {
                    app.mediaArtwork.request(workId)
                    continue
                }
                // A work missing art in both places is written to both stores.
                if (workId in libraryIds) app.libraryStore.resolveWorkArtwork(owner, workId, image)
                if (workId in historyIds) app.historyStore.resolveWorkArtwork(owner, workId, image)
            }
        } catch (cause: CancellationException) {
            // Other exceptions end the pass silently, so works already handled stay written.
            throw cause
        } catch (_: Exception) {
        }
    }

    fun removeLibraryItem(owner: String, item: LibraryItem) {
        viewModelScope.launch(block = EditRunner({ app.libraryStore.remove(owner, item.shelf, item.id) }, this, "Не удалось убрать материал из ленты."))
    }

    fun removeHistory(owner: String, entry: HistoryEntry) {
        viewModelScope.launch(block = EditRunner({ app.historyStore.remove(owner, entry.kind, entry.id) }, this, "Не удалось убрать запись из истории."))
    }

    internal suspend fun removePlaybackGroup(owner: String, group: PlaybackHistoryGroup) {
        // A positive work id removes every history row of that work in one call. Otherwise each
        // entry in the group is removed by its id.
        val workId = group.latest.workId?.takeIf { it > 0 }
        if (workId != null) app.historyStore.removeWork(owner, group.kind, workId)
        else group.entries.forEach { app.historyStore.remove(owner, it.kind, it.id) }
    }

    /** Library rails lose their items, history rails their entries; download rails go through [removeDownloads]. */
    suspend fun clearRail(owner: String, rail: MineRail) {
        // A rail with a shelf clears only that shelf. A rail with neither a shelf nor history
        // kinds does nothing.
        val shelf = rail.shelf
        if (shelf != null) app.libraryStore.clear(owner, shelf)
        else if (rail.historyKinds.isNotEmpty()) app.historyStore.clear(owner, rail.historyKinds)
    }

    /**
     * Store removals run first, then active book downloads are cancelled. The revision is bumped
     * and the state reread only after that, so the reread sees the removals.
     */
    internal suspend fun removeDownloads(request: DownloadRemoval) {
        if (request.keys.isNotEmpty()) app.offlineStore.removeAll(request.keys, request.pendingOnly)
        request.bookIds.forEach { app.readerStore.removeOffline(it) }
        request.activeBooks.forEach { app.readerDownloads.cancel(it) }
        downloadRevision += 1
        readDownloads()
    }

    fun cancelDownloads(workId: Long) {
        viewModelScope.launch(block = DownloadRunner({ app.offlineStore.cancelPending(workId) }, this))
    }

    fun retryDownload(key: String) {
        viewModelScope.launch(block = DownloadRunner({ app.offlineStore.retry(key) }, this))
    }

    fun removeDownload(key: String) {
        viewModelScope.launch(block = DownloadRunner({ app.offlineStore.remove(key) }, this))
    }

    fun removeSavedBook(bookId: Long) {
        viewModelScope.launch(block = DownloadRunner({ app.readerStore.removeOffline(bookId) }, this))
    }
}
