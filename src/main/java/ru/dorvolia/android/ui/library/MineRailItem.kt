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
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.ui.home.HomeRail

/** Renders one rail of the Mine screen: its heading followed by the rail content that matches the rail kind. */
class MineRailItem(
    private val items: List<MineRail>,
    private val counts: Map<MineRail, Int>,
    private val side: Dp,
    private val donations: DonationHistoryViewModel,
    private val downloadRails: Map<MineRail, List<DownloadedRailItem>>,
    private val readerActive: Map<String, ActiveSnapshot?>,
    private val clearRail: MutableState<MineRail?>,
    private val personalState: State<PersonalBooksState>,
    private val bookPicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val app: DorvoliaApplication,
    private val cardWidth: Dp,
    private val onReadPdf: (MediaRailKey, String) -> Unit,
    private val onReadBook: (MediaRailKey) -> Unit,
    private val libraryItems: Map<MineLibraryShelf, List<MineLibraryPlaybackGroup>>,
    private val owner: String,
    private val pages: Map<String, ScalePageManifest>,
    private val resolvedArtwork: Map<MediaRailKey, ResolvedMediaArtwork?>,
    private val onWork: (String) -> Unit,
    private val onAuthor: (String, String?) -> Unit,
    private val onHistoryRoute: (AppRoute) -> Unit,
    private val context: Context,
    private val onContentAction: (MineRail, MineLibraryPlaybackGroup) -> Unit,
    private val onPlayFile: (String, String, Boolean) -> Unit,
    private val model: MineViewModel,
    private val donationState: DonationHistoryState,
    private val onFund: () -> Unit,
    private val audioGroups: List<MineHistoryGroup>,
    private val videoGroups: List<MineHistoryGroup>,
    private val savedBooks: List<SavedBook>,
    private val playbackRemoval: MutableState<Pair<MineHistoryGroup, Int>?>,
    private val readingCards: List<MineReadingCard>,
    private val historyRails: Map<MineRail, List<MineCardModel>>,
    private val removal: MutableState<Pair<ActiveSnapshot, String>?>,
    private val personalRemoval: MutableState<String?>,
    private val message: MutableState<String?>,
    private val bookChoicesWorkId: MutableState<String?>,
    private val bookChoicesFileId: MutableState<String?>,
    private val filesWorkId: MutableState<String?>,
    private val downloadCategory: MutableState<DownloadMediaCategory?>,
    private val authState: State<AuthFlowState>,
) : @Composable LazyItemScope.(Int) -> Unit {
    // The class itself is the lazy item content, and index selects the rail from items.
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val rail = items[index]
        Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            // getValue throws NoSuchElementException when the rail has no entry, so every rail in
            // items must also have a count in counts.
            val railCount = counts.getValue(rail)
            val railModifier = Modifier.padding(horizontal = side)
            val donationHeadingAction = if (rail == MineRail.HISTORY_CAMPAIGNS) {
                // The method reference is remembered per donations instance, so the heading gets
                // the same lambda across recompositions.
                remember(donations) { donations::retry }
            } else {
                null
            }
            // Campaign history and personal books never get a clear action.
            val clearAction = rail.takeUnless { it in setOf(MineRail.HISTORY_CAMPAIGNS, MineRail.PERSONAL_BOOKS) }?.let {
                remember(downloadRails, readerActive, clearRail, it) {
                    {
                        // For the download queue, a clear is only requested when no reader job has
                        // a live snapshot; otherwise any pending clear is dropped.
                        if (it == MineRail.DOWNLOAD_QUEUE) {
                            val running = readerActive.values.any { snapshot -> snapshot != null }
                            if (running) {
                                // Every branch resets removal first, so a pending single-item
                                // removal and a rail clear are never pending together.
                                removal.value = null
                                clearRail.value = null
                            } else {
                                removal.value = null
                                clearRail.value = it
                            }
                        } else {
                            removal.value = null
                            // A download rail with no downloaded items gets no pending clear, so
                            // clearing an empty rail asks for nothing; other rails always get one.
                            clearRail.value = it.takeUnless { target ->
                                target.downloadKind != null && downloadRails[target].isNullOrEmpty()
                            }
                        }
                    }
                }
            }
            // The add action is withheld while the personal-books state is busy, so the picker
            // cannot be launched again mid-import.
            val addAction = if (rail == MineRail.PERSONAL_BOOKS && !personalState.value.busy) {
                remember(personalState, bookPicker, app) {
                    { pickPersonalBook(bookPicker, app, personalState) }
                }
            } else {
                null
            }
            MineRailHeading(rail, railCount, railModifier, donationHeadingAction, addAction, clearAction)
            if (rail == MineRail.PERSONAL_BOOKS) {
                PersonalBooksRail(
                    state = personalState.value,
                    directory = app.personalBooks,
                    side = side,
                    cardWidth = cardWidth,
                    onPick = remember(personalState, bookPicker, app) {
                        { pickPersonalBook(bookPicker, app, personalState) }
                    },
                    onRead = remember(personalState, onReadPdf, onReadBook) {
                        {
                            // playbackKey!! throws for a personal book without a playback key.
                            if (it.isPdf) onReadPdf(it.playbackKey!!, it.displayTitle) else onReadBook(it.playbackKey!!)
                        }
                    },
                    onRemove = remember {
                        { personalRemoval.value = it }
                    },
                )
            } else if (rail.shelf != null) {
                // A shelf with no entry in libraryItems shows as an empty rail instead of failing.
                val cards = libraryItems[rail.shelf].orEmpty()
                MineCardRail(
                    cards = cards,
                    side = side,
                    cardWidth = cardWidth,
                    itemKey = "$owner:${rail.name}",
                    artworkFor = remember(app.mediaArtwork) { { it.mediaCover(app.mediaArtwork) } },
                    coverOf = remember { { it.cover } },
                    resolvedCover = remember(pages, resolvedArtwork) {
                        { card -> card.resolvedAudioCover(pages[card.manifestUrl], resolvedArtwork[card.stableKey]) }
                    },
                    onOpen = remember(onWork, onAuthor, onHistoryRoute, context) {
                        { card -> openMediaCard(card, onWork, onAuthor, onHistoryRoute, context) }
                    },
                    onAction = remember(onContentAction, onWork, onAuthor, onPlayFile, onHistoryRoute, context) {
                        { card, action -> openMediaAction(card, action, onWork, onAuthor, onPlayFile, onHistoryRoute, context, onContentAction) }
                    },
                    allowFavorite = true,
                    onRemove = remember(model, owner) { { card -> model.removeLibraryPlayback(owner, card) } },
                )
            } else if (rail.downloadKind != null) {
                // The reader queue row appears only on the download queue and only when there are
                // reader entries; entries with a null snapshot are still listed.
                if (rail == MineRail.DOWNLOAD_QUEUE && readerActive.isNotEmpty()) {
                    HomeRail(readerActive.entries.toList(), side, "reader-queue", onOpen = remember { { (jobId, _) -> readerQueueRequestKey(jobId) } }) { (jobId, snapshot) ->
                        ReadableQueueCard(jobId, snapshot, cardWidth, app) { message.value = it }
                    }
                }
                // An empty download list renders no card rail at all, only the heading and any
                // reader queue row.
                downloadRails[rail].orEmpty().takeIf(List<DownloadedRailItem>::isNotEmpty)?.let { items ->
                DownloadCardRail(
                    items = items,
                    side = side,
                    cardWidth = cardWidth,
                    itemKey = "$owner:${rail.name}",
                    artworkFor = remember(app.mediaArtwork) { { it.card.mediaCover(app.mediaArtwork) } },
                    onOpen = remember(onWork) { { item -> onWork(item.snapshot.job.bookId) } },
                    onPlay = remember(onPlayFile, onReadBook) {
                        { item, file ->
                            val video = item.snapshot.job.mediaKind == ReaderMediaKind.VIDEO
                            // Order matters: a video with no chosen file opens the book choices,
                            // any other item with no file opens the reader, and a chosen file
                            // plays.
                            when {
                                video && file == null -> {
                                    bookChoicesWorkId.value = item.snapshot.job.bookId
                                    bookChoicesFileId.value = item.snapshot.job.fileId
                                }
                                // playbackKey!! throws if the card has no playback key, so
                                // downloaded non-video cards must carry one.
                                file == null -> onReadBook(item.card.playbackKey!!)
                                else -> {
                                    // The files sheet and download category are cleared before
                                    // playback starts, so neither stays open behind the player.
                                    filesWorkId.value = null
                                    downloadCategory.value = null
                                    onPlayFile(item.snapshot.job.bookId, file, video)
                                }
                            }
                        }
                    },
                    onFiles = remember(rail) { { filesWorkId.value = it; downloadCategory.value = rail.downloadKind } },
                    onRemove = remember { { item -> removal.value = item.snapshot to item.snapshot.job.id } },
                    onReadLocal = remember(model) { { job -> model.openLocalOffer(job.id) } },
                    resolvedCover = resolvedArtwork,
                )
                }
            } else if (rail == MineRail.HISTORY_CAMPAIGNS) {
                DonationHistoryRail(
                    groups = donationState.groups,
                    paymentsByCampaign = donationState.payments,
                    side = side,
                    cardWidth = cardWidth,
                    itemKey = "$owner:${authState.value.ownerGeneration}:${rail.name}",
                    onOpen = remember(onHistoryRoute, onFund) {
                        { route -> route?.let(onHistoryRoute) ?: onFund() }
                    },
                    onAppend = remember(donations) { donations::appendPayments },
                    onLoadHistory = remember(donations) { donations::loadHistory },
                    onRefreshCampaigns = remember(donations) { donations::refreshGroups },
                    onRetryPayments = remember(donations) { donations::retryPayments },
                    onStatus = remember(donations) { donations::status },
                )
            } else if (rail == MineRail.HISTORY_AUDIO || rail == MineRail.HISTORY_VIDEO) {
                // Audio and video history share one rail and differ only in which group list is
                // passed.
                val audio = rail == MineRail.HISTORY_AUDIO
                PlaybackHistoryRail(
                    groups = if (audio) audioGroups else videoGroups,
                    side = side,
                    cardWidth = cardWidth,
                    itemKey = "$owner:${rail.name}",
                    onOpen = remember(savedBooks, onWork, onHistoryRoute, context) {
                        { group -> openMineHistory(group, savedBooks, onWork, onHistoryRoute, context) }
                    },
                    onAction = remember(onWork, onPlayFile, onReadBook, onHistoryRoute, context) {
                        { group -> openPlaybackGroup(group, onWork, onPlayFile, onReadBook, onHistoryRoute, context) }
                    },
                    onRemove = remember(playbackRemoval) { { group -> playbackRemoval.value = group to group.size } },
                    onHide = remember(model, owner) { { group -> model.removePlaybackHistory(owner, group) } },
                    resolvedArtwork = resolvedArtwork,
                    artworkFor = remember(app.mediaArtwork) { { it.mediaCover(app.mediaArtwork) } },
                )
            } else if (rail == MineRail.HISTORY_READING) {
                // Reading history is keyed by owner alone, without the rail name used by the other
                // rails.
                ReadingHistoryRail(
                    cards = readingCards,
                    side = side,
                    cardWidth = cardWidth,
                    itemKey = owner,
                    onOpen = remember(savedBooks, onWork, onHistoryRoute, context) {
                        { card -> openMineHistory(card, savedBooks, onWork, onHistoryRoute, context) }
                    },
                    onRemove = remember(model, owner) { { card -> model.removeReadingCard(owner, card) } },
                )
            } else {
                // Remaining rails come from historyRails, and a missing entry yields an empty
                // rail.
                val cards = historyRails[rail].orEmpty()
                MineCardRail(
                    cards = cards,
                    side = side,
                    cardWidth = cardWidth,
                    itemKey = "$owner:${rail.name}",
                    artworkFor = remember(app.mediaArtwork) { { it.mediaCover(app.mediaArtwork) } },
                    coverOf = remember { { it.cover } },
                    resolvedCover = remember(pages, resolvedArtwork) {
                        { card -> card.resolvedAudioCover(pages[card.manifestUrl], resolvedArtwork[card.stableKey]) }
                    },
                    onOpen = remember(savedBooks, onWork, onHistoryRoute, context) {
                        { card -> openMineHistory(card, savedBooks, onWork, onHistoryRoute, context) }
                    },
                    onAction = remember(onContentAction, onWork, onPlayFile, onReadBook, onHistoryRoute, context) {
                        { card, action -> openHistoryAction(card, action, onWork, onPlayFile, onReadBook, onHistoryRoute, context, onContentAction) }
                    },
                    allowFavorite = true,
                    onRemove = remember(model, owner) { { model.removeHistory(owner, it as MineHistoryCard) } },
                )
            }
        }
    }
}

/**
 * Pairs a download job snapshot with the card model used to draw it.
 */
class DownloadedRailItem(val snapshot: ActiveSnapshot, val card: MineCardModel)
