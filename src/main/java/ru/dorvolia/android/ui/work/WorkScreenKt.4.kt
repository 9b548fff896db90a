package ru.dorvolia.android.ui.work

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.offline.OfflineEntry
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.data.work.downloadTarget
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.ui.components.ExpandableDescription
import ru.dorvolia.android.ui.navigation.PageSharing
import ru.dorvolia.android.ui.navigation.SiteLinks

private fun playQueueAt(playQueue: (PlaybackQueue, Int) -> Unit, queue: PlaybackQueue, index: Int) {
    playQueue(queue, index)
}

private fun addToFavorites(
    itemId: String,
    track: PlaybackTrack,
    page: WorkPage,
    authorUrl: String,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    key: String,
) {
    // The shelf is given both to toggleShelfItem and inside the item, and the two must stay the
    // same shelf.
    toggleShelfItem(
        scope = scope,
        application = application,
        key = key,
        shelf = LibraryShelf.FAVORITE_FILES,
        item = LibraryItem(
            shelf = LibraryShelf.FAVORITE_FILES,
            key = itemId,
            title = track.title,
            subtitle = page.title,
            imageUrl = page.cover,
            workId = page.id,
            authorUrl = authorUrl,
        ),
    )
}

private fun addToLater(
    itemId: String,
    track: PlaybackTrack,
    page: WorkPage,
    authorUrl: String,
    scope: CoroutineScope,
    application: DorvoliaApplication,
    key: String,
) {
    // Same as the favorites case except for the shelf; keep the two item builders in step.
    toggleShelfItem(
        scope = scope,
        application = application,
        key = key,
        shelf = LibraryShelf.LATER_FILES,
        item = LibraryItem(
            shelf = LibraryShelf.LATER_FILES,
            key = itemId,
            title = track.title,
            subtitle = page.title,
            imageUrl = page.cover,
            workId = page.id,
            authorUrl = authorUrl,
        ),
    )
}

private fun sharePageFile(
    audio: Boolean,
    track: PlaybackTrack,
    page: WorkPage,
    context: Context,
    baseUrl: String,
    application: DorvoliaApplication,
) {
    // The event is logged before sharing and counts attempts; a false result from PageSharing.open
    // then shows an error to the user.
    AppTelemetry.contentAction(
        type = if (audio) AnalyticsContent.AUDIO else AnalyticsContent.VIDEO,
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
    WorkBookRow(
    id = page.id,
    book = book,
    offlineEntries = offlineEntries(offlineEntriesState),
    downloadBook = { selectedBook, format, _ ->
    openBook(downloadTarget(selectedBook, format))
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
    application.errors.report("Не удалось поделиться страницей книги.")
    }
    },
    downloadedOfflineEntries = downloading,
    )
}

private fun openSite(context: Context, page: WorkPage) {
    SiteLinks.open(context, page.webUrl)
}

/**
 * The actions flag is cleared before the target is handed on, so the actions panel is already
 * closed whatever opening the book does next.
 */
private fun openBook(openBook: (BookOpenTarget) -> Unit, actionsOpenState: MutableState<Boolean>, target: BookOpenTarget) {
    setFlag(actionsOpenState, false)
    openBook(target)
}

@Composable
private fun WorkDescription(text: String) {
    // Long descriptions start folded to five lines.
    ExpandableDescription(text = text, collapsedLines = 5)
}
