package ru.dorvolia.android

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.content.PublicationFilter
import ru.dorvolia.android.data.content.PublicationKind
import ru.dorvolia.android.data.fund.FundDirectorySection
import ru.dorvolia.android.data.media.MediaCategory
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkAuthor
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.ui.bible.reader.BibleReaderScreen
import ru.dorvolia.android.ui.content.ArticleScreen
import ru.dorvolia.android.ui.content.PublicationCatalogScreen
import ru.dorvolia.android.ui.fund.FundApplicationScreen
import ru.dorvolia.android.ui.fund.FundCampaignScreen
import ru.dorvolia.android.ui.fund.FundDirectoryScreen
import ru.dorvolia.android.ui.fund.FundScreen
import ru.dorvolia.android.ui.home.CalendarDayScreen
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.HomeScreen
import ru.dorvolia.android.ui.library.MineScreen
import ru.dorvolia.android.ui.media.MediaCatalogScreen
import ru.dorvolia.android.ui.navigation.AppNavigation
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.notifications.NotificationsScreen
import ru.dorvolia.android.ui.profile.ProfileScreen
import ru.dorvolia.android.ui.profile.ProfileSettingsScreen
import ru.dorvolia.android.ui.reading.BookReaderScreen
import ru.dorvolia.android.ui.reading.ReaderAnnotationBookScreen
import ru.dorvolia.android.ui.reading.ReaderAnnotationsScreen
import ru.dorvolia.android.ui.reading.pdf.PdfAnnotationBookScreen
import ru.dorvolia.android.ui.reading.pdf.PdfReaderScreen
import ru.dorvolia.android.ui.search.SearchScreen
import ru.dorvolia.android.ui.work.WorkScreen
import ru.dorvolia.android.widget.calendar.calendarWidgetDate

@Composable
private fun dorvoliaAppPage(
    navigation: AppNavigation,
    manager: AuthSessionManager,
    onLogout: () -> Unit,
    application: DorvoliaApplication,
    scope: CoroutineScope,
    api: WorkApi,
    controller: PlaybackController,
    playerExpanded: MutableState<Boolean>,
    bibleUrl: MutableState<String>,
    onFundWork: (Long) -> Unit,
    context: Context,
    playbackState: State<PlaybackUiState>,
    readingWork: MutableState<List<WorkBook>>,
    workPreparing: MutableState<Boolean>,
    mediaError: MutableState<String?>,
) {
    val page = navigation.contentEntry.page
    when {
        page == "profile" || page == "profile:subscriptions" -> {
            val qw = playbackState.value.hasQueue
            val subs = page == "profile:subscriptions"
            val goHome = remember(navigation) { { navigation.selectTab("home") } }
            val goMine = remember(navigation) { { navigation.selectTab("mine") } }
            val goFund = remember(navigation) { { navigation.selectTab("fund") } }
            val goNotifications = remember(navigation) { { navigation.open("notifications") } }
            ProfileScreen(
                sessionManager = manager,
                onOpenHome = goHome,
                onLogout = onLogout,
                onOpenMine = goMine,
                onOpenDonate = goFund,
                hasQueuedPlayback = qw,
                onOpenNotifications = goNotifications,
                requestSubscriptions = subs,
            )
        }

        page == "notifications" -> {
            NotificationsScreen(
                onBackAction = remember(navigation) { { navigation.back() } },
                hasQueuedPlayback = playbackState.value.hasQueue,
            )
        }

        page == "profile:settings" -> {
            val settings = application.settings
            ProfileSettingsScreen(
                settings = settings,
                onBack = remember(navigation) { navigation::back },
                hasQueuedPlayback = playbackState.value.hasQueue,
            )
        }

        page == "mine" || page == "downloads" -> {
            val qw = playbackState.value.hasQueue
            val downloadsRoute = page == "downloads"
            val goHome = remember(navigation) { { navigation.selectTab("home") } }
            val goProfile = remember(navigation) { { navigation.selectTab("profile") } }
            val openWork = remember(navigation) { { id: Long -> navigation.open("work:$id") } }
            val onMineOpen = remember(navigation) { navigation::open }
            val onMineWorkAction = remember(scope, api, application, controller, playerExpanded) {
                { id: Long, action: HomeContentAction ->
                    if (action == HomeContentAction.READ) {
                        requestReadWork(application, readingWork, scope, workPreparing, api, id)
                    } else {
                        requestWorkAction(
                            application,
                            scope,
                            controller,
                            mediaError,
                            playerExpanded,
                            workPreparing,
                            api,
                            id,
                            action,
                        )
                    }
                }
            }
            val onMineMedia = remember(scope, application, api, controller, playerExpanded) {
                { id: Long, storageId: Long, kind: String ->
                    requestMediaFile(scope, workPreparing, application, api, controller, mediaError, playerExpanded, id, storageId, kind)
                }
            }
            val onMineReader = remember(navigation) { { id: Long -> navigation.open("reader:$id") } }
            val onMineFund = remember(navigation) { { navigation.selectTab("fund") } }
            val onMineRoute = remember(navigation) {
                { route: String ->
                    when (route) {
                        "home", "profile", "mine", "fund", "bible", "search", "media", "downloads" -> navigation.selectTab(route)
                        else -> if (route.startsWith("fund:")) navigation.open(route)
                    }
                    Unit
                }
            }
            val openAnnotations = remember(navigation) { { navigation.open("reader-annotations") } }
            val openPdf = remember(navigation) { { id: Long, workId: Long -> navigation.open("pdf-reader:$id", workId.toString()) } }
            MineScreen(
                onHome = goHome,
                onProfile = goProfile,
                onWork = openWork,
                onDownloads = onMineOpen,
                onWorkAction = onMineWorkAction,
                onMediaFile = onMineMedia,
                onReadingFile = onMineReader,
                hasQueuedPlayback = qw,
                onDonate = onMineFund,
                onOpen = onMineRoute,
                requestDownloads = downloadsRoute,
                onAnnotations = openAnnotations,
                onOpenPdf = openPdf,
            )
        }

        page == "search" -> {
            val onSearchBackAction = remember(navigation) { navigation::back }
            val qw = playbackState.value.hasQueue
            val openWork = remember(navigation) { { id: Long -> navigation.open("work:$id") } }
            val onSearchOpen = remember(navigation) { navigation::open }
            val onSearchMediaAction = remember(scope, application, api, controller, playerExpanded) {
                { id: Long, storageId: Long, kind: String ->
                    requestMediaFile(scope, workPreparing, application, api, controller, mediaError, playerExpanded, id, storageId, kind, true)
                }
            }
            val onSearchAction = remember(scope, api, application, controller, playerExpanded) {
                { id: Long, action: HomeContentAction ->
                    if (action == HomeContentAction.READ) {
                        requestReadWork(application, readingWork, scope, workPreparing, api, id)
                    } else {
                        requestWorkAction(
                            application,
                            scope,
                            controller,
                            mediaError,
                            playerExpanded,
                            workPreparing,
                            api,
                            id,
                            action,
                        )
                    }
                }
            }
            val openMediaCategory = remember(navigation) { { id: Long, title: String -> navigation.open("media:category:$id", title) } }
            SearchScreen(
                onBack = onSearchBackAction,
                onOpenWork = openWork,
                onOpen = onSearchOpen,
                onMediaFile = onSearchMediaAction,
                onWorkAction = onSearchAction,
                hasQueuedPlayback = qw,
                onOpenMedia = openMediaCategory,
            )
        }

        page == "media" || page.startsWith("media:author:") || page.startsWith("media:route:") ||
            page.startsWith("media:category:") -> {
            val categoryId = page.removePrefix("media:category:").toLongOrNull()?.takeIf { page.startsWith("media:category:") }
            val categoryTitle = navigation.contentEntry.argument
            val onCategoryBack = if (page.startsWith("media:category:") || page.startsWith("media:route:")) {
                remember(navigation) { navigation::back }
            } else {
                null
            }
            val authorId = page.removePrefix("media:author:").toLongOrNull()?.takeIf { page.startsWith("media:author:") }
            val authorName = navigation.contentEntry.argument
            val route = page.removePrefix("media:route:").takeIf { page.startsWith("media:route:") }
            val onAuthorBack = if (page.startsWith("media:author:")) {
                remember(navigation) { navigation::back }
            } else {
                null
            }
            val qw = playbackState.value.hasQueue
            val goHome = remember(navigation) { { navigation.selectTab("home") } }
            val goFund = remember(navigation) { { navigation.selectTab("fund") } }
            val goMine = remember(navigation) { { navigation.selectTab("mine") } }
            val goProfile = remember(navigation) { { navigation.selectTab("profile") } }
            val goBible = remember(bibleUrl, navigation) { { openMediaTab(navigation, bibleUrl) } }
            val openSearch = remember(navigation) { { navigation.open("search") } }
            val openWork = remember(navigation) { { id: Long -> navigation.open("work:$id") } }
            val onMediaWorkAction = remember(scope, api, application, controller, playerExpanded) {
                { id: Long, action: HomeContentAction ->
                    requestWorkAction(application, scope, controller, mediaError, playerExpanded, workPreparing, api, id, action)
                }
            }
            val onMediaReadWork = remember(scope, api, application) {
                { id: Long -> requestReadWork(application, readingWork, scope, workPreparing, api, id) }
            }
            val openMediaCategory = remember(navigation) {
                { category: MediaCategory -> navigation.open("media:category:${category.id}", category.title) }
            }
            val goMedia = remember(navigation) { { navigation.selectTab("media") } }
            val openCatalog = remember(navigation) { { navigation.open("media:route:/catalog/") } }
            val openFund = remember(navigation) { { id: Long -> navigation.open("fund:$id") } }
            MediaCatalogScreen(
                onHome = goHome,
                onFund = goFund,
                onMine = goMine,
                onProfile = goProfile,
                onBible = goBible,
                onSearch = openSearch,
                onOpenWork = openWork,
                onWorkAction = onMediaWorkAction,
                onReadWork = onMediaReadWork,
                hasQueuedPlayback = qw,
                authorId = authorId,
                authorName = authorName,
                route = route,
                onAuthorBack = onAuthorBack,
                selectedCategoryId = categoryId,
                categoryTitle = categoryTitle,
                onOpenCategory = openMediaCategory,
                onBack = onCategoryBack,
                onMedia = goMedia,
                onOpenCatalog = openCatalog,
                onOpenFund = openFund,
            )
        }

        page.startsWith("publications:") -> {
            // The kind is the second part; a filter is only used when both following parts are present.
            val publicationParts = page.split(':', limit = 4)
            val publicationKind = PublicationKind.entries.firstOrNull { it.api == publicationParts.getOrNull(1) } ?: PublicationKind.BLOG
            val publicationAuthor = publicationParts.getOrNull(2)?.takeIf { it.isNotBlank() }
            val publicationCategory = publicationParts.getOrNull(3)?.takeIf { it.isNotBlank() }
            val publicationFilter = if (publicationAuthor != null && publicationCategory != null) PublicationFilter(publicationAuthor, publicationCategory) else null
            PublicationCatalogScreen(publicationKind, publicationFilter, remember(navigation) { navigation::back })
        }

        page == "bible" -> {
            val goHome = remember(navigation) { { navigation.selectTab("home") } }
            val goMine = remember(navigation) { { navigation.selectTab("mine") } }
            val goProfile = remember(navigation) { { navigation.selectTab("profile") } }
            val goFund = remember(navigation) { { navigation.selectTab("fund") } }
            val openExternalBible = remember(bibleUrl) { { bibleUrl.value = "https://site.example/bible-reader/" } }
            BibleReaderScreen(
                url = bibleUrl.value,
                onOpenHome = goHome,
                onOpenMine = goMine,
                onOpenProfile = goProfile,
                onDonate = goFund,
                hasQueuedPlayback = playbackState.value.hasQueue,
                onOpenWebsite = openExternalBible,
                playbackActive = !playerExpanded.value || !playbackState.value.hasQueue,
            )
        }

        page.startsWith("article:") -> {
            ArticleScreen(
                path = page.removePrefix("article:"),
                onBack = remember(navigation) { navigation::back },
                hasQueuedPlayback = playbackState.value.hasQueue,
            )
        }

        page == "reader-annotations" -> {
            ReaderAnnotationsScreen(
                onBack = remember(navigation) { navigation::back },
                onOpenBook = remember(navigation) { { id: Long -> navigation.open("reader-annotations:$id") } },
                onOpenPdf = remember(navigation) { { id: Long -> navigation.open("pdf-annotations:$id") } },
            )
        }

        page.startsWith("pdf-annotations:") -> {
            page.removePrefix("pdf-annotations:").toLongOrNull()?.let { id ->
                PdfAnnotationBookScreen(
                    bookId = id,
                    onBack = remember(navigation) { navigation::back },
                    onOpenBookmark = remember(navigation) { { item: PdfBookmark -> navigation.open("pdf-reader:${item.bookId}", "${item.workId}:${item.page}") } },
                )
            }
        }

        page.startsWith("reader-annotations:") -> {
            page.removePrefix("reader-annotations:").toLongOrNull()?.let { id ->
                ReaderAnnotationBookScreen(
                    bookId = id,
                    onBack = remember(navigation) { navigation::back },
                    onOpenAnnotation = remember(navigation) { { item: ReaderAnnotation -> navigation.open("reader:${item.bookId}", item.id) } },
                )
            }
        }

        page.startsWith("reader:") -> {
            page.removePrefix("reader:").toLongOrNull()?.let { id ->
                // The argument is either an annotation id or "anchor:<text anchor>".
                BookReaderScreen(
                    id = id,
                    onBack = remember(navigation) { navigation::back },
                    playbackActive = !playerExpanded.value || !playbackState.value.hasQueue,
                    onOpenAnnotations = remember(navigation) { { navigation.open("reader-annotations") } },
                    initialAnnotationId = navigation.contentEntry.argument.takeIf { it.isNotBlank() && !it.startsWith("anchor:") },
                    initialTextAnchor = navigation.contentEntry.argument.takeIf { it.startsWith("anchor:") }?.removePrefix("anchor:"),
                )
            }
        }

        page.startsWith("pdf-reader:") -> {
            page.removePrefix("pdf-reader:").toLongOrNull()?.let { id ->
                // The argument holds "<workId>:<page>"; the page part is optional.
                val work = navigation.contentEntry.argument.substringBefore(':').toLongOrNull() ?: 0L
                val initialPage = navigation.contentEntry.argument.substringAfter(':', "").toIntOrNull()?.takeIf { it >= 0 }
                PdfReaderScreen(
                    bookId = id,
                    workId = work,
                    onBack = remember(navigation) { navigation::back },
                    playbackActive = !playerExpanded.value || !playbackState.value.hasQueue,
                    initialPage = initialPage,
                )
            }
        }

        page.startsWith("work:") -> {
            page.removePrefix("work:").toLongOrNull()?.let { id ->
                WorkScreen(
                    id = id,
                    onBack = remember(navigation) { navigation::back },
                    onHome = remember(navigation) { { navigation.selectTab("home") } },
                    onOpenMedia = remember(navigation) { { navigation.selectTab("media") } },
                    onOpenProfile = remember(navigation) { { navigation.selectTab("profile") } },
                    onOpen = remember(scope, controller, playerExpanded) { workPlay(scope, controller, mediaError, playerExpanded) },
                    onOpenPdf = remember(scope, controller, playerExpanded) { workPlayAlt(scope, controller, mediaError, playerExpanded) },
                    onOpenMine = remember(navigation) { { navigation.selectTab("mine") } },
                    onOpenDownloads = remember(navigation) { { navigation.open("downloads") } },
                    onOpenFund = remember(navigation) { { navigation.selectTab("fund") } },
                    onOpenWork = remember(navigation, onFundWork) { workOpen(navigation, onFundWork) },
                    onOpenListener = remember(navigation) { { author: WorkAuthor -> openAuthor(navigation, author.id, author.name) } },
                    onWorkAction = remember(scope, api, application, controller, playerExpanded) {
                        { workId: Long, action: HomeContentAction ->
                            if (action == HomeContentAction.READ) {
                                requestReadWork(application, readingWork, scope, workPreparing, api, workId)
                            } else {
                                requestWorkAction(
                                    application,
                                    scope,
                                    controller,
                                    mediaError,
                                    playerExpanded,
                                    workPreparing,
                                    api,
                                    workId,
                                    action,
                                )
                            }
                        }
                    },
                    hasQueuedPlayback = playbackState.value.hasQueue,
                )
            }
        }

        page.startsWith("fund-directory:") -> {
            val parts = page.split(':')
            FundDirectorySection.entries.firstOrNull { it.wire == parts.getOrNull(1) }?.let { section ->
                FundDirectoryScreen(
                    section = section,
                    fundId = parts.getOrNull(2)?.toLongOrNull(),
                    onBack = remember(navigation) { navigation::back },
                    onOpenCampaign = remember(navigation) { { id: Long -> navigation.open("fund:$id") } },
                    hasQueuedPlayback = playbackState.value.hasQueue,
                )
            }
        }

        page == "fund-application" -> {
            FundApplicationScreen(
                onBack = remember(navigation) { navigation::back },
            )
        }

        page == "fund" -> {
            FundScreen(
                onOpenCampaign = remember(navigation) { { id: Long -> navigation.open("fund:$id") } },
                onOpenHome = remember(navigation) { { navigation.selectTab("home") } },
                onOpenMine = remember(navigation) { { navigation.selectTab("mine") } },
                onOpenProfile = remember(navigation) { { navigation.selectTab("profile") } },
                onOpenMedia = remember(navigation) { { navigation.selectTab("media") } },
                onApplication = remember(bibleUrl, navigation) { { openMediaTab(navigation, bibleUrl) } },
                onOpenSite = remember(context) { { SiteLinks.open(context, "https://site.example/fond/about") } },
                hasQueuedPlayback = playbackState.value.hasQueue,
            )
        }

        page.startsWith("fund:") -> {
            page.removePrefix("fund:").toLongOrNull()?.let { id ->
                FundCampaignScreen(
                    id = id,
                    onBack = remember(navigation) { navigation::back },
                    onOpenHome = remember(navigation) { { navigation.selectTab("home") } },
                    onOpenMine = remember(navigation) { { navigation.selectTab("mine") } },
                    onOpenProfile = remember(navigation) { { navigation.selectTab("profile") } },
                    onOpenMedia = remember(navigation) { { navigation.selectTab("media") } },
                    onApplication = remember(bibleUrl, navigation) { { openMediaTab(navigation, bibleUrl) } },
                    hasQueuedPlayback = playbackState.value.hasQueue,
                    onOpenFund = remember(navigation) { { navigation.selectTab("fund") } },
                )
            }
        }

        page.startsWith("calendar:") -> {
            calendarWidgetDate(page.removePrefix("calendar:"))?.let { date ->
                CalendarDayScreen(
                    date = date,
                    onBack = remember(navigation) { navigation::back },
                    hasQueuedPlayback = playbackState.value.hasQueue,
                )
            }
        }

        else -> {
            HomeScreen(
                onOpenProfile = remember(navigation) { { navigation.selectTab("profile") } },
                onOpenWork = remember(navigation) { { id: Long -> navigation.open("work:$id") } },
                onOpenSearch = remember(navigation) { { navigation.open("search") } },
                hasQueuedPlayback = playbackState.value.hasQueue,
                onOpenMine = remember(navigation) { { navigation.selectTab("mine") } },
                onDownloads = remember(navigation) { { navigation.open("downloads") } },
                onDonate = remember(navigation) { { navigation.selectTab("fund") } },
                onBible = remember(navigation) { { navigation.selectTab("bible") } },
                onSettings = remember(navigation) { { navigation.open("profile:settings") } },
                onOpenFund = remember(navigation) { { id: Long -> navigation.open("fund:$id") } },
                onNotifications = remember(navigation) { { navigation.open("notifications") } },
                onOpenSubscriptions = remember(navigation) { { navigation.open("profile:subscriptions") } },
                onWorkAction = remember(scope, api, application, controller, playerExpanded) {
                    { id: Long, action: HomeContentAction ->
                        requestWorkAction(
                            application,
                            scope,
                            controller,
                            mediaError,
                            playerExpanded,
                            workPreparing,
                            api,
                            id,
                            action,
                        )
                    }
                },
                onReadWorkAction = remember(scope, api, application) {
                    { id: Long ->
                        requestReadWork(application, readingWork, scope, workPreparing, api, id)
                    }
                },
                onRadioWorkAction = remember(scope, controller, playerExpanded) { workPlay(scope, controller, mediaError, playerExpanded) },
            )
        }
    }
}
