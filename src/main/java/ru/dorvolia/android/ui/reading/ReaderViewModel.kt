/*
 * ReaderViewModel keeps the reader screen state for one book in a StateFlow. It shows the cached
 * copy first, then a refresh result, and picks the opening position from a saved annotation, a
 * chapter anchor or the stored reading progress. Collectors started in init pass the shown book to
 * the tools controller, load the work's notice, pin the book when its download completes and apply
 * position changes for the same owner. Positions are merged by keeping the one with the newest
 * updatedAt.
 */
package ru.dorvolia.android.ui.reading

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderCachedBook
import ru.dorvolia.android.data.reading.ReaderDownloadState
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.data.reading.resolveReaderAnnotationPosition
import ru.dorvolia.android.data.reading.resolveReaderLinkPosition

/**
 * The sign of bookId matters: only positive ids request position sync and listen for position
 * changes, and rememberBook writes history for ids of zero or more but notifies personalBooks for
 * negative ones.
 */
class ReaderViewModel(private val app: DorvoliaApplication, private val bookId: Long, private val owner: String, private val annotationId: String? = null, private val chapterAnchor: String? = null) : ViewModel() {
    private val mutable = MutableStateFlow(ReaderUiState())
    val state: StateFlow<ReaderUiState> = mutable.asStateFlow()
    val tools = ReaderToolsController(app, viewModelScope)
    /**
     * The annotation lookup in load runs once per instance, even when load is called again after a
     * failure. annotationEntry stays null when there is no id, the lookup fails or the annotation
     * belongs to another book.
     */
    private var annotationResolved = false
    private var annotationEntry: ReaderAnnotation? = null
    /**
     * Once set by moved(), received and opening positions no longer replace the current position.
     */
    private var userMoved = false

    init {
        viewModelScope.launch {
            state.map { it.document?.book }.distinctUntilChanged().collect { book -> book?.let(tools::setBook) }
        }
        viewModelScope.launch {
            // collectLatest cancels the notice lookup for an earlier work when the book changes.
            // The cached notice is shown first and then replaced by the remote one, and any
            // failure leaves the last notice set.
            state.map { it.document?.book?.workId }.distinctUntilChanged().collectLatest { workId ->
                if (workId == null || workId <= 0L) return@collectLatest
                try {
                    val cachedNotice = app.offlineStore.cachedWork(workId)?.foreignAgentNotice
                    mutable.update { it.copy(foreignAgentNotice = cachedNotice) }
                    val remoteNotice = app.mediaNotices.get(workId, cachedNotice)
                    mutable.update { it.copy(foreignAgentNotice = remoteNotice) }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                }
            }
        }
        viewModelScope.launch {
            // A finished download pins the shown book, so the reader then offers to remove it.
            app.readerDownloads.state.map { it[bookId]?.complete == true }.distinctUntilChanged().collect { if (it) markPinned() }
        }
        load()
        if (bookId > 0) app.positionSync.requestSoon()
        if (bookId > 0) {
            viewModelScope.launch {
                merge(app.readerStore.positions.remoteChanges, app.readerStore.changes).collect { changedOwner ->
                    if (changedOwner != owner) return@collect
                    val progress = app.reader.progress(owner, bookId)
                    // The stored position is restored only when the user has not moved and no
                    // annotation or anchor was requested. The timestamp still advances either way.
                    mutable.update { it.withReceivedPosition(progress, !userMoved && annotationId == null && chapterAnchor == null) }
                }
            }
        }
    }

    fun moved() { userMoved = true }

    fun load() {
        // A load already marked as checking makes repeated calls return at once.
        if (mutable.value.checking) return
        viewModelScope.launch {
            mutable.update { it.copy(checking = true, error = null, failure = null) }
            if (!annotationResolved) {
                annotationEntry = try {
                    annotationId?.let { app.readerAnnotations.get(it) }?.takeIf { it.bookId == bookId }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    app.errors.report("Не удалось открыть сохранённое место.")
                    null
                }
                annotationResolved = true
            }
            val initialProgress = app.reader.progress(owner, bookId)
            val cached = app.reader.cached(bookId)
            // Show the cached copy while the refresh runs.
            if (mutable.value.document == null && cached != null) {
                // With an annotation position, startPosition keeps the stored progress and
                // position jumps to the annotation. Without one, startPosition is null and
                // position becomes the newer of the stored progress and the current position.
                val cachedAnnotationPosition = openingPosition(cached)
                mutable.update { state ->
                    state.copy(document = cached, loading = false, startPosition = if (cachedAnnotationPosition != null) initialProgress else null)
                        .withReceivedPosition(initialProgress, !userMoved && cachedAnnotationPosition == null)
                        .let { next -> if (!userMoved && cachedAnnotationPosition != null) next.copy(position = cachedAnnotationPosition) else next }
                }
                rememberBook(cached)
            }
            when (val latest = app.reader.refresh(bookId, cached)) {
                is ApiResult.Failure -> mutable.update { value ->
                    val hasDocument = value.document != null
                    // The error text is shown only when nothing is on screen. Otherwise the shown
                    // document is marked stale and the failure is kept.
                    value.copy(loading = false, checking = false, error = if (value.document == null) latest.message else null, stale = hasDocument, failure = latest)
                }
                is ApiResult.Success -> {
                    val book = latest.value
                    // An already shown document is kept; a newer version is offered as an update.
                    if (mutable.value.document != null) mutable.update { current -> current.copy(checking = false, stale = false, update = book.takeIf { it.book.version != current.document?.book?.version }) }
                    else {
                        val textPosition = openingPosition(book)
                        // Progress is read again after the refresh because it may have changed
                        // during the network call. With updatedAt values of 100 and 250, the one
                        // at 250 is used.
                        val finalProgress = app.reader.progress(owner, bookId)
                        mutable.update { state -> state.copy(document = book, loading = false, checking = false, stale = false, startPosition = if (textPosition != null) latestReaderPosition(initialProgress, finalProgress) else null)
                            .withReceivedPosition(latestReaderPosition(initialProgress, finalProgress), !userMoved && textPosition == null)
                            .let { next -> if (!userMoved && textPosition != null) next.copy(position = textPosition) else next } }
                        rememberBook(book)
                    }
                }
            }
        }
    }

    fun applyUpdate(position: ReaderProgress?) {
        // Without a pending update the call does nothing, and a null position keeps the current
        // one.
        val next = mutable.value.update ?: return
        mutable.update { it.copy(document = next, position = position ?: it.position, update = null) }
    }

    fun markPinned() { mutable.update { it.copy(document = it.document?.copy(pinned = true)) } }
    fun removeOffline() {
        viewModelScope.launch {
            // On success the download state is reset to zero and not complete, and the shown copy
            // is unpinned.
            if (app.reader.removeOffline(bookId)) { app.readerDownloads.update(bookId, ReaderDownloadState(0L, 0L, false)); mutable.update { it.copy(document = it.document?.copy(pinned = false)) } }
            else app.errors.report("Не удалось удалить сохранённую книгу.")
        }
    }

    private suspend fun rememberBook(book: ReaderCachedBook) {
        if (bookId >= 0) {
            app.rememberHistory(
                HistoryEntry.book(
                    book.book.documents().first(),
                    app.historyStore.artworkForWork(owner, book.book.workId),
                ),
            )
            return
        }
        // Any failure other than cancellation is ignored.
        try { app.personalBooks.opened(bookId) }
        catch (error: CancellationException) { throw error }
        catch (_: Exception) { Unit }
    }

    private suspend fun openingPosition(book: ReaderCachedBook): ReaderProgress? {
        // An annotation position wins. If the annotation cannot be placed, the chapter anchor is
        // tried, and null comes back when neither gives a position.
        annotationEntry?.let { annotation ->
            resolveReaderAnnotationPosition(book.book, annotation)?.let { return it }
        }
        return chapterAnchor?.let { resolveReaderLinkPosition(book.book, it) }
    }

    companion object {
        /**
         * modelClass is not checked, so every call creates a ReaderViewModel.
         */
        fun factory(app: DorvoliaApplication, bookId: Long, owner: String, annotationId: String? = null, chapterAnchor: String? = null): ViewModelProvider.Factory = object : ViewModelProvider.Factory { @Suppress("UNCHECKED_CAST") override fun <T : ViewModel> create(modelClass: Class<T>): T = ReaderViewModel(app, bookId, owner, annotationId, chapterAnchor) as T }
    }
}

/**
 * With restore false the position is kept, but the timestamp still takes the largest of the old
 * value and both updatedAt values, counting null as 0. For example, 100, 300 and 200 give 300.
 */
fun ReaderUiState.withReceivedPosition(value: ReaderProgress?, restore: Boolean) = copy(
    position = if (restore) latestReaderPosition(value, position) else position,
    positionTimestamp = maxOf(positionTimestamp, value?.updatedAt ?: 0L, position?.updatedAt ?: 0L)
)

/**
 * Nulls are dropped, and an empty or all-null input gives null. On equal updatedAt the earliest
 * argument wins.
 */
fun latestReaderPosition(vararg positions: ReaderProgress?): ReaderProgress? = positions
    .filterNotNull()
    .maxByOrNull(ReaderProgress::updatedAt)
