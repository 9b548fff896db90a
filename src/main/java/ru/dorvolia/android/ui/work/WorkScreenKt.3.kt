package ru.dorvolia.android.ui.work

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.offline.OfflineAsset
import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.reading.BookReadingProgress
import ru.dorvolia.android.data.work.WorkAuthor
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.ui.components.SaveForLaterActions
import ru.dorvolia.android.ui.navigation.PageSharing
import ru.dorvolia.android.ui.navigation.SiteLinks

private fun shareWork(
    workId: Long,
    context: Context,
    url: String,
    application: DorvoliaApplication,
    state: State<WorkUiState>,
) {
    // The share action is recorded before the system menu is tried, so it is counted even when the
    // menu fails to open.
    AppTelemetry.contentAction(AnalyticsContent.WORK, AnalyticsAction.SHARE, workId)
    // The title falls back to an empty string while the page is still null. A false result is
    // reported to the user instead of failing silently.
    if (!PageSharing.open(context, url, workUiState(state).page?.title ?: "")) {
        application.errors.report("Не удалось открыть системное меню отправки.")
    }
}

private fun loadWork(model: WorkViewModel, workId: Long, application: DorvoliaApplication) {
    model.load(workId, application.offlineStore)
}

@Composable
private fun LazyItemScope.workHeroItem(
    page: WorkPage,
    onOpenBook: (WorkBook) -> Unit,
    sheetOpen: MutableState<Boolean>,
    progress: Map<Long, BookReadingProgress>,
    onAuthor: (WorkAuthor) -> Unit,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    url: String,
    context: Context,
    favoriteAuthorIds: MutableState<Set<Long>>,
    favoriteWork: MutableState<Boolean>,
    laterWork: MutableState<Boolean>,
) {
    // The hero shows the most recent reading progress across all books of this work, not just the
    // first book.
    WorkHero(
        page,
        onOpenBook,
        { setFlag(sheetOpen, true) },
        latestWorkReadingProgress(page.books, progress),
    ) {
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
    // The block is hidden only when both lists are empty. With categories but no authors, it still
    // shows so the categories stay reachable.
    if (page.authors.isNotEmpty() || page.categories.isNotEmpty()) {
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
                        itemKey = author.id.toString(),
                        title = author.name,
                        subtitle = "Автор произведения",
                        cover = page.cover,
                        href = author.href,
                        annotation = JSONObject()
                            .put("foreignAgentNotice", author.foreignAgentNotice)
                            .toString(),
                    ),
                )
            },
            page.categories,
            { category -> SiteLinks.open(context, category.href) },
        )
    }
    // Favorites and saved-for-later are separate shelves, so a work can be on both, and each
    // toggle builds its own item for its shelf.
    SaveForLaterActions(
        isFavorite = isFavoriteWork(favoriteWork),
        isSaved = isLaterWork(laterWork),
        onFavorite = {
            toggleShelf(
                scope,
                application,
                url,
                LibraryShelf.FAVORITE_WORKS,
                LibraryItem.work(LibraryShelf.FAVORITE_WORKS, page),
            )
        },
        onSaveForLater = {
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

@Composable
private fun workTrackItem(
    url: String,
    track: PlaybackTrack,
    chapterProgress: Map<String, FilePosition>,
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
    reportError: (Any?) -> Unit,
    downloadPrompt: MutableState<Boolean>,
    listKey: Long,
    index: Int,
) {
    // The key joins the page URL and the file id, so the same file listed under another page gets
    // its own selection and download state. The selected and downloading sets are both checked
    // against this key.
    val trackKey = "${url}_${track.fileId}"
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
                // The store call is passed as a block so downloadTrack can decide whether to run
                // it, and can report errors and update the offline map around it.
                downloadTrack(reportError, scope, application, listKey, downloadPrompt, offline) {
                    application.offlineStore.downloadTrack(page, it)
                }
            }
        },
        { shareTrack(allowShare, track, page, context, url, application) },
        // A saved position only applies to a file of the same kind.
        chapterProgress[track.fileId]?.takeIf { it.kind == track.kind },
    )
}
