/*
 * Draws one rail of the Mine screen as an item of a lazy list. The screen builds MineRailItem once
 * with its state, callbacks and MutableState holders, then invokes it for each index. Each
 * invocation looks up the rail, draws its heading with optional refresh, add, clear and move
 * actions, and then picks one body composable by rail kind. Handlers are small objects wrapped in
 * remember, so they keep their identity across recompositions until a remember key changes.
 * Dialogs and removals are only requested by writing into the screen's MutableState holders.
 * Reordering saves through the application and then reloads the order through the view model.
 */
package ru.dorvolia.android.ui.library

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.library.moveMineRail
import ru.dorvolia.android.data.reading.PersonalBook
import ru.dorvolia.android.data.reading.ReaderDownloadState
import ru.dorvolia.android.data.reading.ReaderSavedBook
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeRail

/** Renders one rail of the Mine screen: its heading followed by the rail content that matches the rail kind. */
internal class MineRailItem(
    private val items: List<MineRail>,
    private val counts: Map<MineRail, Int>,
    private val side: Dp,
    private val donations: DonationHistoryViewModel,
    private val downloadRails: Map<MineRail, List<DownloadGroup>>,
    private val readerActive: Map<Long, ReaderDownloadState>,
    private val clearRail: MutableState<MineRail?>,
    private val personalState: State<PersonalBooksState>,
    private val bookPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val app: DorvoliaApplication,
    private val cardWidth: Dp,
    private val onReadPdf: (Long, Long) -> Unit,
    private val onReadBook: (Long) -> Unit,
    private val libraryItems: Map<LibraryShelf, List<LibraryItem>>,
    private val owner: String,
    private val pages: Map<Long, WorkPage>,
    private val artwork: Map<Long, String>,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onHistoryRoute: (String) -> Unit,
    private val context: Context,
    private val onContentAction: (Long, HomeContentAction) -> Unit,
    private val onPlayFile: (Long, Long, String) -> Unit,
    private val model: MineViewModel,
    private val donationState: DonationHistoryState,
    private val onFund: () -> Unit,
    private val audioGroups: List<PlaybackHistoryGroup>,
    private val videoGroups: List<PlaybackHistoryGroup>,
    private val savedBooks: List<ReaderSavedBook>,
    private val playbackRemoval: MutableState<PlaybackHistoryGroup?>,
    private val readingCards: List<ReadingHistoryCard>,
    private val historyRails: Map<MineRail, List<HistoryEntry>>,
    private val removal: MutableState<DownloadRemoval?>,
    private val personalRemoval: MutableState<PersonalBook?>,
    private val message: MutableState<String?>,
    private val bookChoicesWorkId: MutableState<Long?>,
    private val bookChoicesFileId: MutableState<Long?>,
    private val filesWorkId: MutableState<Long?>,
    private val downloadCategory: MutableState<DownloadCategory>,
    private val ownerGeneration: Long,
) {
    // The class is the lazy item content, and index selects the rail from items.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws when index is outside items, so the lazy list must declare exactly
        // items.size entries.
        val rail = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // getValue throws NoSuchElementException when counts has no entry for the rail, so
            // counts must cover every rail in items.
            val railCount = counts.getValue(rail)
            val railModifier = Modifier.padding(horizontal = side)
            // Campaign history gets a refresh action; the method reference is remembered per
            // donations instance, so the heading gets the same lambda across recompositions.
            val donationHeadingAction = if (rail == MineRail.HISTORY_CAMPAIGNS) {
                // The remember key is only donations, so a new DonationHistoryViewModel instance
                // yields a new RefreshAction.
                remember(donations) { RefreshAction(donations) }
            } else {
                null
            }
            // Campaign history and personal books never get a clear action. Download rails ask
            // for a removal, the others for a rail clear; every request resets the other one.
            val clearAction = rail.takeUnless { it in setOf(MineRail.HISTORY_CAMPAIGNS, MineRail.PERSONAL_BOOKS) }?.let {
                // The rail itself is one of the remember keys, so when a different rail lands on
                // this slot a new request object is built for it.
                remember(downloadRails, readerActive, removal, clearRail, it) {
                    ClearRailRequest(it, downloadRails, readerActive, removal, clearRail)
                }
            }
            // While personalState reports busy, the heading receives null here instead of an
            // import action.
            val addAction = if (rail == MineRail.PERSONAL_BOOKS && !personalState.value.busy) {
                // This is built the same way as onImport in the personal books body below, but the
                // two remember calls hold separate instances.
                remember(bookPicker, app, personalState) { ImportPersonalBookAction(bookPicker, app, personalState) }
            } else {
                null
            }
            // Up and down move the rail past the rail shown before or after it; the saved order is
            // read back once written.
            val reloadOrder = remember(model) { ReloadOrderAction(model) }
            // The new order is computed from model.state.value.order when the lambda runs, not
            // from items at composition time. moveMineRail receives the current order, this rail
            // and the neighbour to pass.
            val move = { to: MineRail -> app.saveMineRailOrder(moveMineRail(model.state.value.order, rail, to), reloadOrder) }
            // getOrNull returns null past either end. For index 0, items.getOrNull(-1) is null, so
            // the first rail gets no up action, and the last rail gets no down action.
            MineRailHeading(
                rail, railCount, railModifier, donationHeadingAction, addAction, clearAction,
                items.getOrNull(index - 1)?.let { { move(it) } }, items.getOrNull(index + 1)?.let { { move(it) } },
            )
            // Keys are scoped by owner. For example, owner "u1" and HISTORY_AUDIO give
            // "u1:HISTORY_AUDIO", so different owners never share item keys for the same rail.
            val railKey = "$owner:${rail.name}"
            // A single artwork requester is shared by every body below that asks for missing
            // artwork.
            val requestArtwork = remember(app) { ArtworkRequester(app.mediaArtwork) }
            // Bodies are chosen in this order: personal books, library shelves, download rails,
            // campaign history, audio or video history, reading history, then generic history. A
            // rail that has both a shelf and a downloadKind therefore takes the shelf branch.
            val shelf = rail.shelf
            if (rail == MineRail.PERSONAL_BOOKS) {
                PersonalBooksRail(
                    state = personalState.value,
                    store = app.personalBooks,
                    inset = side,
                    width = cardWidth,
                    onImport = remember(bookPicker, app, personalState) { ImportPersonalBookAction(bookPicker, app, personalState) },
                    onOpen = remember(onReadPdf, onReadBook, personalState) { PersonalBookReader(onReadPdf, onReadBook, personalState) },
                    onRemove = remember(personalRemoval) { PersonalRemovalSetter(personalRemoval) },
                )
            } else if (shelf != null) {
                // A shelf with no entry in libraryItems renders as an empty list through orEmpty.
                // The article layout is used only for the two article shelves.
                MineCardRail(
                    entries = libraryItems[shelf].orEmpty(),
                    inset = side,
                    cardWidth = cardWidth,
                    railKey = railKey,
                    key = LibraryItemIdSelector,
                    model = remember(pages, artwork) { MineCardMapper(pages, artwork) },
                    onOpen = remember(onWork, onAuthor, onHistoryRoute, context) { OpenItemCardAction(onWork, onAuthor, onHistoryRoute, context) },
                    onAction = remember(onContentAction, onWork, onAuthor, onPlayFile, onHistoryRoute, context) {
                        MineItemAction(onContentAction, onWork, onAuthor, onPlayFile, onHistoryRoute, context)
                    },
                    onNeedArtwork = requestArtwork,
                    articleStyle = shelf == LibraryShelf.FAVORITE_ARTICLES || shelf == LibraryShelf.LATER_ARTICLES,
                    onRemove = remember(model, owner) { RemoveItemAction(model, owner) },
                )
            } else if (rail.downloadKind != null) {
                // The reader queue row appears only on the download queue and only when there are
                // reader entries.
                if (rail == MineRail.DOWNLOAD_QUEUE && readerActive.isNotEmpty()) {
                    // The remember keys are cardWidth, app and message, and the item writes
                    // user-facing text into message.
                    val queueItem = remember(cardWidth, app, message) { ReaderQueueItem(cardWidth, app, message) }
                    // The ":reader" suffix keeps these keys apart from the download cards that
                    // share railKey just below.
                    HomeRail(readerActive.entries.toList(), side, "$railKey:reader", EntryKeySelector) { queueItem(it) }
                }
                // The card rail is skipped entirely when the rail has no groups. The download
                // queue can then show only the reader row, or nothing at all.
                downloadRails[rail].orEmpty().takeIf(List<DownloadGroup>::isNotEmpty)?.let { groups ->
                    DownloadCardRail(
                        groups = groups,
                        inset = side,
                        cardWidth = cardWidth,
                        railKey = railKey,
                        onOpen = remember(onWork) { OpenWorkAction(onWork) },
                        onAction = remember(onReadBook, onPlayFile) {
                            // The handler opens books and plays files directly. For choices it
                            // records the work id, file id, files work id and download category in
                            // the screen's state holders.
                            DownloadGroupActionHandler(onReadBook, bookChoicesWorkId, bookChoicesFileId, onPlayFile, filesWorkId, downloadCategory)
                        },
                        onFiles = remember(rail) { DownloadRailSelection(rail, downloadCategory, filesWorkId) },
                        onRemove = remember(removal, filesWorkId) { DownloadRemovalRequest(removal, filesWorkId) },
                        onCancel = remember(model) { CancelDownloadsAction(model) },
                        artwork = artwork,
                        onNeedArtwork = requestArtwork,
                    )
                }
            } else if (rail == MineRail.HISTORY_CAMPAIGNS) {
                // This key adds ownerGeneration. For example, owner "u1" at generation 3 gives
                // "u1:3:HISTORY_CAMPAIGNS", so the donation rail's key changes whenever the
                // generation changes, even for the same owner.
                DonationHistoryRail(
                    groups = donationState.groups,
                    payments = donationState.payments,
                    inset = side,
                    cardWidth = cardWidth,
                    railKey = "$owner:$ownerGeneration:${rail.name}",
                    onOpen = remember(onFund, onHistoryRoute) { FundOrHistoryRouteHandler(onFund, onHistoryRoute) },
                    onExpand = remember(donations) { OpenDonationGroupHandler(donations) },
                    onMoreGroups = remember(donations) { MoreDonationGroupsHandler(donations) },
                    onRetryGroups = remember(donations) { RetryDonationGroupsHandler(donations) },
                    onMorePayments = remember(donations) { MoreDonationPaymentsHandler(donations) },
                    onRetryPayments = remember(donations) { RetryDonationPaymentsHandler(donations) },
                )
            } else if (rail == MineRail.HISTORY_AUDIO || rail == MineRail.HISTORY_VIDEO) {
                // HISTORY_AUDIO gets audioGroups, and HISTORY_VIDEO, the only other rail reaching
                // this branch, gets videoGroups.
                PlaybackHistoryRail(
                    groups = if (rail == MineRail.HISTORY_AUDIO) audioGroups else videoGroups,
                    inset = side,
                    cardWidth = cardWidth,
                    railKey = railKey,
                    onOpen = remember(savedBooks, onWork, onHistoryRoute, context) {
                        // Whole cards open through savedBooks and the work or history route.
                        PlaybackHistoryCardHandler(savedBooks, onWork, onHistoryRoute, context)
                    },
                    onFile = remember(onWork, onPlayFile, onReadBook, onHistoryRoute, context) {
                        // Single files go through HistoryEntryOpenHandler, which is the same
                        // handler type used for opening entries in the reading history rail.
                        HistoryEntryOpenHandler(onWork, onPlayFile, onReadBook, onHistoryRoute, context)
                    },
                    onRemove = remember(playbackRemoval) { PlaybackRemovalHandler(playbackRemoval) },
                    onRemoveFile = remember(model, owner) { MineHistoryRemover(model, owner) },
                    artwork = artwork,
                    onNeedArtwork = requestArtwork,
                )
            } else if (rail == MineRail.HISTORY_READING) {
                // The reading rail receives owner itself rather than the composed railKey.
                ReadingHistoryRail(
                    cards = readingCards,
                    side = side,
                    width = cardWidth,
                    owner = owner,
                    onOpen = remember(onWork, onPlayFile, onReadBook, onHistoryRoute, context) {
                        // This is a separate instance of the handler the playback rail uses for
                        // files, with the same remember keys.
                        HistoryEntryOpenHandler(onWork, onPlayFile, onReadBook, onHistoryRoute, context)
                    },
                    onRemove = remember(model, owner) { HistoryEntryRemovalHandler(model, owner) },
                )
            } else {
                // Every rail not matched above falls back to a generic history rail. A rail
                // without an entry in historyRails shows an empty list.
                MineCardRail(
                    entries = historyRails[rail].orEmpty(),
                    inset = side,
                    cardWidth = cardWidth,
                    railKey = railKey,
                    key = HistoryEntryKeyMapper,
                    model = remember(pages, artwork) { HistoryCardMapper(pages, artwork) },
                    onOpen = remember(savedBooks, onWork, onHistoryRoute, context) {
                        // Card taps resolve through savedBooks, the work callback or the history
                        // route, mirroring the playback card handler.
                        HistoryCardOpenHandler(savedBooks, onWork, onHistoryRoute, context)
                    },
                    onAction = remember(onContentAction, onWork, onPlayFile, onReadBook, onHistoryRoute, context) {
                        // Content actions can go to the shared content action callback or to work,
                        // file, reader and route navigation.
                        HistoryContentActionHandler(onContentAction, onWork, onPlayFile, onReadBook, onHistoryRoute, context)
                    },
                    onNeedArtwork = requestArtwork,
                    onRemove = remember(model, owner) { HistoryItemRemovalHandler(model, owner) },
                )
            }
        }
    }
}
