package ru.dorvolia.android

import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import ru.dorvolia.android.data.media.MediaCatalogApi
import ru.dorvolia.android.data.settings.appearance
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.ui.downloads.rememberPublicBookDownload
import ru.dorvolia.android.ui.library.IncomingPersonalBookViewModel
import ru.dorvolia.android.ui.motion.rememberAppMotionPolicy
import ru.dorvolia.android.ui.navigation.AppNavigation
import ru.dorvolia.android.ui.navigation.IncomingSiteLinkEffect
import ru.dorvolia.android.ui.navigation.SiteDestination
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.navigation.rememberAppNavigation
import ru.dorvolia.android.ui.notifications.rememberNotificationPermission
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import ru.dorvolia.android.widget.WidgetDestination
import ru.dorvolia.android.widget.WidgetLinks

private fun observePlayback(
    currentPage: String,
    application: DorvoliaApplication,
    expandedState: MutableState<Boolean>,
    playbackState: State<PlaybackUiState>,
    showingSplashState: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    return scope.onDispose { }
}

private fun openSiteUrl(
    context: Context,
    application: DorvoliaApplication,
    siteLinkResolution: MutableState<Job?>,
    url: String,
) {
    if (SiteLinks.open(context, url)) {
        // A successful open drops the pending resolution reference. A failed one leaves it in
        // place and only reports the error.
        siteLinkResolution.value = null
    } else {
        application.errors.report("Не удалось открыть ссылку сайта.")
    }
}

private fun AppNavigation.closeOnBack(expandedPlayer: MutableState<Boolean>) {
    // Back collapses an expanded player first and navigates back only when the player is already
    // collapsed.
    if (expandedPlayer.value) expandedPlayer.value = false else back()
}

@Composable
private fun DorvoliaApp(
    onYandex: () -> Boolean,
    callbackOpensProfile: Boolean,
    onCallbackHandled: () -> Unit,
    paymentReturned: Boolean,
    onPaymentReturnHandled: () -> Unit,
    downloadsRequested: Boolean,
    onDownloadsHandled: () -> Unit,
    incomingSiteUrl: String?,
    incomingSiteExplicit: Boolean,
    incomingCalendarWidget: String?,
    onCalendarWidgetHandled: () -> Unit,
    incomingEditorialUrl: String?,
    onEditorialHandled: () -> Unit,
    incomingBooks: IncomingPersonalBookViewModel,
    onSiteLinkHandled: () -> Unit,
) {
    val motionPolicy = rememberAppMotionPolicy()
    // Saved across recreation, so a configuration change does not restart the splash timing.
    // elapsedRealtime is monotonic since boot, so the saved value stays comparable.
    val startedAt = rememberSaveable { SystemClock.elapsedRealtime() }
    val showingSplash = rememberSaveable { mutableStateOf(true) }
    val navigation = rememberAppNavigation()
    val currentPage = navigation.current.page
    val bibleUrl = rememberSaveable { mutableStateOf("https://library-site.example/bible-reader/") }
    val paymentNotice = remember { mutableStateOf(false) }
    val expandedPlayer = rememberSaveable { mutableStateOf(false) }
    val selectedBookUrl = remember { mutableStateOf<String?>(null) }
    val pendingSiteLink = remember { mutableStateOf<String?>(null) }
    val reportShown = remember { mutableStateOf(false) }
    val appStateHolder = rememberSaveableStateHolder()
    val activity = LocalActivity.current
    val videoPip = (activity as? MainActivity)?.videoPictureInPicture
    val videoOnly = videoPip != null && videoPip.videoOnly
    SplashSystemBars(activity?.window, showingSplash.value)
    // Entering picture-in-picture forces the expanded player. Leaving it does not collapse the
    // player again.
    LaunchedEffect(videoPip?.inPictureInPicture) {
        if (videoPip != null && videoPip.inPictureInPicture) {
            expandedPlayer.value = true
        }
    }
    val context = LocalContext.current
    val app = activity?.application as DorvoliaApplication
    // The notification permission is asked only after the splash, and never in video-only mode.
    rememberNotificationPermission(app.notifications, !showingSplash.value && !videoOnly)
    val settingsState = app.settings.state.collectAsStateWithLifecycle()
    val appearance = appearance(
        settingsState.value.theme,
        isSystemInDarkTheme(),
        settingsState.value.defaultDarkIsAmoled,
    )
    val dark = appearance.dark
    // Remembered per app so recomposition does not build a new factory.
    val splashFactory = remember(app) {
        viewModelFactory {
            initializer { SplashStatisticsViewModel(app) }
        }
    }
    val splashStatistics: SplashStatisticsViewModel = viewModel(factory = splashFactory)
    val splashFact = splashStatistics.fact.collectAsStateWithLifecycle()
    val authManager = app.auth
    val playbackController = remember(app) { app.playback }
    val workApi = remember { WorkApi() }
    val mediaApi = remember { MediaCatalogApi() }
    val playbackState = playbackController.state.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    val incomingBook = incomingBooks.state.collectAsStateWithLifecycle()
    // Keyed on splash and video-only as well, so a book that arrives during either is held until
    // both end and the effect reruns. consumed() is called only after navigating, so the request
    // is not lost while it waits.
    LaunchedEffect(incomingBook.value.bookId, showingSplash.value, videoOnly) {
        val bookId = incomingBook.value.bookId
        if (bookId != null && !showingSplash.value && !videoOnly) {
            expandedPlayer.value = false
            navigation.open(
                if (incomingBook.value.format == "pdf") "pdf-reader:$bookId" else "reader:$bookId",
            )
            incomingBooks.consumed()
        }
    }
    val siteLinkResolution = remember { mutableStateOf<Job?>(null) }

    // Material destinations need originalUrl. Calls without it, such as from the nativeNavigator
    // lambda, do nothing for them.
    fun navigateSite(destination: SiteDestination, originalUrl: String? = null) {
        when (destination) {
            SiteDestination.Home -> navigation.selectTab("home")
            SiteDestination.Audio -> navigation.selectTab("audio")
            SiteDestination.Video -> navigation.selectTab("video")
            SiteDestination.Search -> navigation.selectTab("search")
            SiteDestination.Account -> navigation.selectTab("profile")
            // Support switches to the fund tab first and then opens the support page on top of it.
            SiteDestination.Support -> {
                navigation.selectTab("fund")
                navigation.openSite(SiteLinks.SUPPORT_URL)
            }
            is SiteDestination.Work -> navigation.open("work:${destination.id}")
            is SiteDestination.Pdf -> navigation.open("pdf-reader:${destination.uuid}")
            SiteDestination.Bible -> navigation.selectTab("bible")
            SiteDestination.Collections -> navigation.openQuickRoute("collections")
            SiteDestination.Library -> navigation.openQuickRoute("library")
            SiteDestination.Notifications -> navigation.openQuickRoute("notifications")
            SiteDestination.News -> navigation.openSite(SiteLinks.NEWS_URL)
            SiteDestination.Internal -> openSiteUrl(context, app, siteLinkResolution, SiteLinks.INTERNAL_URL)
            is SiteDestination.Material -> {
                if (originalUrl != null && !SiteLinks.openExternal(context, originalUrl)) {
                    app.errors.report("Не удалось открыть ссылку сайта.")
                }
            }
            is SiteDestination.Place -> navigation.open("place:${destination.id}")
        }
    }

    // Collapse the player first so the destination is not hidden behind it.
    fun handleSiteLink(destination: SiteDestination, url: String) {
        expandedPlayer.value = false
        navigateSite(destination, url)
    }

    // Screen name reported for the current route, or the expanded player over it.
    val screen = if (expandedPlayer.value && playbackState.value.hasQueue) {
        if (playbackState.value.current?.isVideo == true) "video_player" else "audio_player"
    } else {
        currentPage
    }
    DisposableEffect(navigation.current.id, showingSplash.value, screen) {
        observePlayback(currentPage, app, expandedPlayer, playbackState, showingSplash, this)
    }
    DisposableEffect(navigation) {
        val navigator: (SiteDestination) -> Unit = { navigateSite(it) }
        SiteLinks.nativeNavigator = navigator
        onDispose {
            // Only clear the navigator if it is still the one this effect installed, so a newer
            // composition's registration is never wiped by an older disposal.
            if (SiteLinks.nativeNavigator === navigator) {
                SiteLinks.nativeNavigator = null
            }
            // Any pending site-link resolution must not outlive the screen that started it.
            siteLinkResolution.value?.cancel()
        }
    }
    val openSiteInApp = settingsState.value.openSiteInApp
    IncomingSiteLinkEffect(
        incomingSiteUrl,
        openSiteInApp,
        onSiteLinkHandled,
        { destination, url -> handleSiteLink(destination, url) },
        { url -> openSiteUrl(context, app, siteLinkResolution, url) },
        incomingSiteExplicit,
    )
    LaunchedEffect(incomingEditorialUrl) {
        if (incomingEditorialUrl != null) {
            // The URL is marked handled before opening, so it counts as consumed even when opening
            // fails.
            onEditorialHandled()
            expandedPlayer.value = false
            if (!SiteLinks.open(context, incomingEditorialUrl)) {
                app.errors.report("Не удалось открыть страницу уведомления.")
            }
        }
    }
    LaunchedEffect(incomingCalendarWidget) {
        // When parsing gives null, the effect returns without calling onCalendarWidgetHandled, so
        // the widget request stays unhandled.
        val destination = WidgetLinks.parse("ru.dorvolia.android.widget.OPEN", incomingCalendarWidget)
            ?: return@LaunchedEffect
        onCalendarWidgetHandled()
        expandedPlayer.value = false
        when (destination) {
            is WidgetDestination.Day -> navigation.open("calendar:${destination.date}")
            is WidgetDestination.Material -> {
                // Widget material links go in-app when SiteLinks recognises them. Anything else
                // goes to an external app, and an error is reported if that fails too.
                val siteDestination = SiteLinks.parse(destination.url)
                if (siteDestination != null) {
                    navigateSite(siteDestination, destination.url)
                } else if (!SiteLinks.openExternal(context, destination.url)) {
                    app.errors.report("Не удалось открыть материал.")
                }
            }
        }
    }
    val downloadPublicBook = rememberPublicBookDownload()
    // Back is not intercepted during the splash or in video-only mode. Otherwise it is intercepted
    // only when there is a player to collapse or a route to return to.
    BackHandler(
        enabled = !showingSplash.value && !videoOnly && (expandedPlayer.value || navigation.canGoBack),
    ) {
        navigation.closeOnBack(expandedPlayer)
    }
    // These flags are one-shot. Each handled callback is called after acting, so the flag can
    // clear and the effect will not repeat.
    LaunchedEffect(callbackOpensProfile) {
        if (callbackOpensProfile) {
            navigation.selectTab("profile")
            onCallbackHandled()
        }
    }
    LaunchedEffect(paymentReturned) {
        if (paymentReturned) {
            navigation.selectTab("fund")
            paymentNotice.value = true
            onPaymentReturnHandled()
        }
    }
    LaunchedEffect(downloadsRequested) {
        if (downloadsRequested) {
            navigation.open("downloads")
            onDownloadsHandled()
        }
    }
    // Keyed on the page, so position sync is requested on entering a work or "mine" page, not on
    // each recomposition.
    LaunchedEffect(currentPage) {
        if (currentPage.startsWith("work:") || currentPage == "mine") {
            app.positionSync.requestSoon()
        }
    }
    // Runs after every successful composition. Bars are light only in a light theme and never
    // while an expanded video is playing.
    SideEffect {
        val window = activity?.window
        if (window != null) {
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = !dark &&
                !(expandedPlayer.value && playbackState.value.current?.isVideo == true)
            insetsController.isAppearanceLightNavigationBars = !dark &&
                !(expandedPlayer.value && playbackState.value.current?.isVideo == true)
        }
    }
    // Runs only once the splash is hidden. After 220 ms it sets both bars from the theme alone,
    // without the video-player condition that the SideEffect applies.
    LaunchedEffect(showingSplash.value) {
        if (showingSplash.value) return@LaunchedEffect
        delay(220L)
        val window = activity?.window
        if (window != null) {
            val insetsController = WindowCompat.getInsetsController(window, window.decorView)
            insetsController.isAppearanceLightStatusBars = !dark
            insetsController.isAppearanceLightNavigationBars = !dark
        }
    }
    // The minimum splash time is 3000 ms with decorative motion and 900 ms without. The start,
    // current time and minimum go to remainingSplashMillis.
    LaunchedEffect(startedAt, motionPolicy.decorative) {
        delay(
            remainingSplashMillis(
                startedAt,
                SystemClock.elapsedRealtime(),
                if (motionPolicy.decorative) 3000L else 900L,
            ),
        )
        showingSplash.value = false
    }
    DorvoliaTheme(dark, appearance.black) {
        val phoneLayout = rememberPhoneAppLayout()
        val playbackViewState = playbackState.value
        Box(Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // In video-only mode only the bare video surface is shown, with no controller,
                // navigation, mini player or bars.
                if (videoOnly) {
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                useController = false
                                player = playbackController.player
                            }
                        },
                        update = { view -> view.player = playbackController.player },
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    Column(Modifier.fillMaxSize()) {
                        Box(Modifier.weight(1f).fillMaxWidth()) {
                            // Saveable state is keyed by page, so each page keeps its own saved UI
                            // state when routes switch.
                            appStateHolder.SaveableStateProvider(navigation.current.page) {
                                navigation.Route(motionPolicy, phoneLayout, app)
                            }
                        }
                        // The mini player and the player sheet are mutually exclusive: one needs
                        // the player collapsed, the other expanded, and both need a queue.
                        if (playbackViewState.hasQueue && !expandedPlayer.value) {
                            MiniPlayerBar(
                                state = playbackViewState,
                                coverSize = 38.dp,
                                showSkip = true,
                                visible = true,
                                onOpen = { expandedPlayer.value = true },
                                onToggle = playbackController::togglePlayPause,
                                onSkip = playbackController::skipToNextOrFinish,
                                onClose = { playbackController.close() },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        if (navigation.currentTab != null && !expandedPlayer.value) {
                            MainBottomBar(navigation.currentTab.orEmpty()) { tab ->
                                expandedPlayer.value = false
                                navigation.selectTab(tab)
                            }
                        }
                    }
                    if (expandedPlayer.value && playbackViewState.hasQueue) {
                        PlayerSheet(
                            inline = true,
                            onMinimize = { expandedPlayer.value = false },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
            }
            // Drawn last in the Box so the splash covers everything beneath it until it is hidden.
            if (showingSplash.value) {
                SplashScreen(fact = splashFact.value, motionPolicy = motionPolicy)
            }
        }
        // Video-only mode stops here, so the payment effect and the book dialog never run in it.
        if (videoOnly) {
            return@DorvoliaTheme
        }
        val authenticated by authManager.authenticated.collectAsStateWithLifecycle()
        AccountPaymentEffect(
            authenticated = authenticated,
            notice = paymentNotice.value,
            onShown = { paymentNotice.value = false },
        )
        val selectedUrl = selectedBookUrl.value
        if (selectedUrl != null) {
            // While the incoming book is in progress, the dialog cannot be dismissed and both
            // buttons are disabled.
            AlertDialog(
                onDismissRequest = { if (!incomingBooks.inProgress) selectedBookUrl.value = null },
                confirmButton = {
                    TextButton(
                        enabled = !incomingBooks.inProgress,
                        onClick = {
                            incomingBooks.acceptSelected(selectedUrl)
                            selectedBookUrl.value = null
                        },
                    ) { Text("Добавить и открыть") }
                },
                dismissButton = {
                    TextButton(
                        enabled = !incomingBooks.inProgress,
                        onClick = { selectedBookUrl.value = null },
                    ) { Text("Отмена") }
                },
                title = { Text("Открыть книгу сайта?") },
                text = { Text("Книга будет добавлена в вашу библиотеку и открыта в приложении. Подписка на издательство, сборник или цикл останется на сайте.") },
            )
        }
    }
}
