/*
 * Routes every way into the app to the Compose UI and draws the app's root. MainActivity decodes
 * each launching or new Intent: a shared or viewed book file, a widget open, a notification extra,
 * a site link, or an auth or donation callback. It stores the result in Compose state fields.
 * DorvoliaApp reads those fields, acts on each in a LaunchedEffect and then calls back to clear
 * it. DorvoliaAppContent and dorvoliaAppPage draw the splash, the page for the current route, the
 * players and the dialogs. The top-level helpers resolve site links and load works for reading or
 * playback, one request at a time.
 */
package ru.dorvolia.android

import android.app.PictureInPictureUiState
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ViewTreeObserver
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.IntentCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import ru.dorvolia.analytics.AnalyticsPushSource
import ru.dorvolia.android.analytics.trackIncomingAppLink
import ru.dorvolia.android.data.notifications.NotificationParser
import ru.dorvolia.android.ui.library.IncomingPersonalBookViewModel
import ru.dorvolia.android.ui.navigation.IncomingSiteLinks
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.player.pip.VideoPictureInPicture
import ru.dorvolia.android.widget.WidgetLinks
import android.content.Context
import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import ru.dorvolia.android.data.media.MediaCatalogApi
import ru.dorvolia.android.data.settings.appearance
import ru.dorvolia.android.data.settings.SettingsState
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.ui.downloads.rememberPublicBookDownload
import ru.dorvolia.android.ui.motion.rememberAppMotionPolicy
import ru.dorvolia.android.ui.navigation.AppNavigation
import ru.dorvolia.android.ui.navigation.IncomingSiteLinkEffect
import ru.dorvolia.android.ui.navigation.SiteDestination
import ru.dorvolia.android.ui.navigation.rememberAppNavigation
import ru.dorvolia.android.ui.notifications.rememberNotificationPermission
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import ru.dorvolia.android.widget.WidgetDestination
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.jsonObject
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.player.PlaybackQueue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.saveable.SaveableStateHolder
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.data.work.openTargets
import ru.dorvolia.android.data.work.playbackFile
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.ui.motion.AppMotionPolicy
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.navigation.BottomBarGlassScope
import java.net.URI
import ru.dorvolia.analytics.AnalyticsChoice
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsScreen
import ru.dorvolia.analytics.analyticsRoute
import ru.dorvolia.android.data.media.MediaAuthorLink
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.ui.Alignment
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.content.StaticPageSheet
import ru.dorvolia.android.ui.downloads.PublicBookDownloadHost
import ru.dorvolia.android.ui.library.IncomingPersonalBookUiState
import ru.dorvolia.android.ui.library.LegacyImportEffect
import ru.dorvolia.android.ui.navigation.NavigationEntryScope
import ru.dorvolia.android.ui.player.ExpandedPlayer
import ru.dorvolia.android.ui.player.MiniPlayer
import ru.dorvolia.android.ui.player.formatTime
import ru.dorvolia.android.ui.player.pip.pipBackground
import ru.dorvolia.android.ui.update.UpdateHost
import ru.dorvolia.android.ui.work.BookFormatSheet
import ru.dorvolia.android.data.content.PublicationFilter
import ru.dorvolia.android.data.content.PublicationKind
import ru.dorvolia.android.data.fund.FundDirectorySection
import ru.dorvolia.android.data.media.MediaCategory
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.pdf.PdfBookmark
import ru.dorvolia.android.data.work.WorkAuthor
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

/**
 * Activity that turns intents into Compose state and hosts DorvoliaApp once settings are loaded.
 * The first frame is held back by a pre-draw listener until setContent has run.
 */
class MainActivity : ComponentActivity() {
    /**
     * Each of these fields is backed by mutableStateOf, so the setContent lambda recomposes when
     * handleAppIntent sets one. DorvoliaApp resets a field through its matching onXxxHandled
     * callback after acting on it, so each request runs once.
     */
    private var openProfileFromCallback by mutableStateOf(false)
    private var openFundFromPaymentReturn by mutableStateOf(false)
    private var openDownloadsFromNotification by mutableStateOf(false)
    /**
     * Together with incomingSiteExplicit, this is written to the saved-state Bundle. A site link
     * still waiting when the activity is recreated is therefore delivered after the restore.
     */
    private var incomingSiteUrl by mutableStateOf<String?>(null)
    private var incomingSiteExplicit by mutableStateOf(false)
    private var incomingCalendarWidget by mutableStateOf<String?>(null)
    private var incomingEditorialUrl by mutableStateOf<String?>(null)
    /**
     * The view model is built by a factory from the application's personalBooks and its
     * errors::report. It outlives configuration changes, so an import that is in progress keeps
     * running across a rotation.
     */
    private val incomingBooks: IncomingPersonalBookViewModel by viewModels {
        viewModelFactory { initializer {
            val app = application as DorvoliaApplication
            IncomingPersonalBookViewModel(app.personalBooks, app.errors::report)
        } }
    }
    /**
     * This is lazy, so the application's playback is read on first use. That first use is the
     * start() call in onCreate or the read from DorvoliaApp. The lambda pauses playback when the
     * picture-in-picture helper asks for it.
     */
    internal val videoPictureInPicture by lazy {
        val playback = (application as DorvoliaApplication).playback
        VideoPictureInPicture(this, playback.state) { playback.pause() }
    }

    /**
     * The saved strings are restored before handleAppIntent runs. A value decoded from the current
     * intent therefore overwrites a stale saved one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingSiteUrl = savedInstanceState?.getString(INCOMING_SITE_URL)
        incomingSiteExplicit = savedInstanceState?.getBoolean(INCOMING_SITE_EXPLICIT) ?: false
        incomingCalendarWidget = savedInstanceState?.getString(INCOMING_CALENDAR_WIDGET)
        incomingEditorialUrl = savedInstanceState?.getString(INCOMING_EDITORIAL_URL)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // From Android 12 the system splash view is removed as soon as it may exit, with no exit
        // animation. The app shows its own Compose splash afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) splashScreen.setOnExitAnimationListener { it.remove() }
        // The real theme is applied after the system splash setup and before any content is set.
        setTheme(R.style.Theme_Dorvolia)
        handleAppIntent(intent)
        if (savedInstanceState != null) {
            // getLong returns 0 when the key is absent. Only a stored negative id reaches
            // restoreOpening; zero and positive ids are ignored here.
            val bookId = savedInstanceState.getLong(INCOMING_BOOK_ID)
            if (bookId < 0) incomingBooks.restoreOpening(bookId)
        }
        val bookUri = savedInstanceState?.getString(INCOMING_BOOK_URI)
        // The saved URI is opened again only when the retained view model is idle and has no book
        // id. This keeps a view model that survived recreation from importing the same file twice.
        if (bookUri != null && !incomingBooks.state.value.busy && incomingBooks.state.value.bookId == null)
            incomingBooks.open(Uri.parse(bookUri))
        videoPictureInPicture.start()
        // Hold the first frame until the settings are loaded and the content is set.
        var contentReady = false
        // The listener returns false while contentReady is false, which cancels each draw. The
        // first time it sees true, it unregisters itself and lets that draw through.
        window.decorView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (contentReady) window.decorView.viewTreeObserver.removeOnPreDrawListener(this)
                return contentReady
            }
        })
        // lifecycleScope runs on the main thread. setContent and the contentReady flag are
        // therefore touched on the UI thread, and the coroutine is cancelled if the activity is
        // destroyed before the settings load.
        lifecycleScope.launch {
            (application as DorvoliaApplication).settings.awaitLoaded()
            // The lambda reads the activity's state fields, so each change made by handleAppIntent
            // recomposes DorvoliaApp with the new value.
            setContent {
            DorvoliaApp(
                onYandex = ::launchYandex,
                callbackOpensProfile = openProfileFromCallback,
                onCallbackHandled = { openProfileFromCallback = false },
                paymentReturned = openFundFromPaymentReturn,
                onPaymentReturnHandled = { openFundFromPaymentReturn = false },
                downloadsRequested = openDownloadsFromNotification,
                onDownloadsHandled = { openDownloadsFromNotification = false },
                incomingSiteUrl = incomingSiteUrl,
                incomingSiteExplicit = incomingSiteExplicit,
                incomingCalendarWidget = incomingCalendarWidget,
                onCalendarWidgetHandled = { incomingCalendarWidget = null },
                incomingEditorialUrl = incomingEditorialUrl,
                onEditorialHandled = { incomingEditorialUrl = null },
                incomingBooks = incomingBooks,
                onSiteLinkHandled = {
                    incomingSiteUrl = null
                    incomingSiteExplicit = false
                },
            )
            }
            // This is set after setContent, so the next pre-draw pass sees true and the first
            // composed frame is drawn.
            contentReady = true
        }
    }

    /**
     * The network state is refreshed before super.onStart, every time the activity becomes
     * visible.
     */
    override fun onStart() {
        (application as DorvoliaApplication).network.refresh()
        super.onStart()
    }

    /**
     * setIntent makes getIntent return the new intent. handleAppIntent then clears the parts it
     * consumed on that same object.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handleAppIntent(intent) }
    /**
     * Keys are written only for non-null values; the explicit flag is always written. onCreate
     * reads the absent keys back as null, or false for the explicit flag. The book id and URI come
     * from the view model's current state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        incomingBooks.state.value.bookId?.let { outState.putLong(INCOMING_BOOK_ID, it) }
        incomingBooks.state.value.uri?.let { outState.putString(INCOMING_BOOK_URI, it.toString()) }
        incomingSiteUrl?.let { outState.putString(INCOMING_SITE_URL, it) }
        incomingEditorialUrl?.let { outState.putString(INCOMING_EDITORIAL_URL, it) }
        outState.putBoolean(INCOMING_SITE_EXPLICIT, incomingSiteExplicit)
        incomingCalendarWidget?.let { outState.putString(INCOMING_CALENDAR_WIDGET, it) }
        super.onSaveInstanceState(outState)
    }

    /**
     * Only the start of a transition into picture-in-picture is passed on; other UI-state changes
     * are left to the superclass.
     */
    override fun onPictureInPictureUiStateChanged(pipState: PictureInPictureUiState) {
        super.onPictureInPictureUiStateChanged(pipState)
        if (pipState.isTransitioningToPip) videoPictureInPicture.onTransitionStarted()
    }

    /**
     * The checks run in a fixed order and each branch returns after consuming its part. A file to
     * import wins over everything, then a widget open, then a notification's editorial link, then
     * a web or app link, and finally the auth or donation callbacks. Consumed data and extras are
     * removed from the Intent, so handling the same object again does nothing.
     */
    private fun handleAppIntent(intent: Intent?) {
        if (intent != null && intent.action in setOf(Intent.ACTION_VIEW, Intent.ACTION_SEND)) {
            val uri = if (intent.action == Intent.ACTION_SEND) IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) else intent.data
            // The set holds only the content and file schemes. A null URI gives a null scheme that
            // is not in the set, so uri is non-null inside this block.
            if (uri?.scheme in setOf(ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE)) {
                intent.data = null
                intent.removeExtra(Intent.EXTRA_STREAM)
                incomingBooks.open(uri!!)
                return
            }
        }
        // A widget intent always returns here, even when WidgetLinks.parse rejects its data. Only
        // an accepted URI string is stored for DorvoliaApp, which parses it again.
        if (intent?.action == "ru.dorvolia.android.widget.OPEN") {
            val uri = intent.data?.toString()
            if (WidgetLinks.parse(intent.action, uri) != null) incomingCalendarWidget = uri
            intent.data = null
            return
        }
        // The downloads flag does not return. An intent that carries both this extra and a URI
        // still has its data handled below.
        if (intent?.getBooleanExtra("openDownloads", false) == true) {
            openDownloadsFromNotification = true
            intent.removeExtra("openDownloads")
        }
        val uri = intent?.data ?: return
        // A positive editorial_message_id marks a notification tap. Its URL goes through
        // NotificationParser.safeUrl, and the open is reported only when that yields a URL. The
        // branch returns either way.
        val msg = intent.getLongExtra("editorial_message_id", 0L)
        if (msg > 0) {
            intent.removeExtra("editorial_message_id")
            intent.data = null
            incomingEditorialUrl = NotificationParser.safeUrl(uri.toString())
            if (incomingEditorialUrl != null) {
                (application as DorvoliaApplication).notifications.opened(msg, AnalyticsPushSource.NOTIFICATION)
            }
            return
        }
        if (intent.action == Intent.ACTION_VIEW) {
            // An explicit content URL is tried before a plain web URL. The explicit flag records
            // which one matched.
            val explicit = IncomingSiteLinks.explicitContentUrl(uri.toString())
            val site = explicit ?: IncomingSiteLinks.webUrl(uri.toString())
            if (site != null) {
                intent.data = null
                // Links with an in-app destination are handed to DorvoliaApp as a content URL.
                // Other site links are tracked and sent to the external browser, and an error is
                // reported when no browser accepts them.
                if (IncomingSiteLinks.destination(site) != null) {
                    incomingSiteUrl = IncomingSiteLinks.contentUrl(site)
                    incomingSiteExplicit = explicit != null
                } else {
                    trackIncomingAppLink(this, site, false)
                    if (!SiteLinks.openExternal(this, site)) (application as DorvoliaApplication).errors.report("Не удалось открыть браузер.")
                }
                return
            }
            // An app-scheme link with host "open" only brings the app forward. Its data is
            // dropped, with no navigation.
            if (uri.scheme == "dorvolia" && uri.host == "open") {
                intent.data = null
                return
            }
        }
        // Two app-scheme callbacks are recognised: auth with path /callback, and donation with
        // path /result. Only the auth form passes its full URI to receiveOAuthCallback and asks
        // for the profile tab; the donation form asks for the fund tab.
        if (uri.scheme == "dorvolia" && (uri.host == "auth" && uri.path == "/callback" || uri.host == "donation" && uri.path == "/result")) {
            val oauth = if (uri.host == "auth") uri.toString() else null
            val fund = uri.host == "donation"
            intent.data = null
            if (fund) openFundFromPaymentReturn = true
            oauth?.let {
                openProfileFromCallback = true
                (application as DorvoliaApplication).receiveOAuthCallback(it)
            }
        }
    }
    /**
     * Marks the login as started through auth.beginYandexLogin, then opens the OAuth start
     * endpoint in an external browser. The API origin comes from the system property
     * dorvolia.api.origin, with a fixed fallback. Any exception, from either step, makes the
     * result false.
     */
    private fun launchYandex(): Boolean = try {
        (application as DorvoliaApplication).auth.beginYandexLogin()
        SiteLinks.openExternal(this, (System.getProperty("dorvolia.api.origin") ?: "https://books.example") + "/api/app/v1/auth/oauth/yandex/start")
    } catch (_: Exception) { false }

    /**
     * These are the Bundle keys shared by onCreate and onSaveInstanceState. Each must match in
     * both places for the restore to work.
     */
    private companion object {
        const val INCOMING_SITE_URL = "incomingSiteUrl"
        const val INCOMING_EDITORIAL_URL = "incomingEditorialUrl"
        const val INCOMING_SITE_EXPLICIT = "incomingSiteExplicit"
        const val INCOMING_CALENDAR_WIDGET = "incomingCalendarWidget"
        const val INCOMING_BOOK_ID = "incomingBookId"
        const val INCOMING_BOOK_URI = "incomingBookUri"
    }
}

/**
 * Called from DisposableEffect and forwards to analyticsEffect. The expanded-player state goes in
 * as the player-visible flag and the splash state as the tracking-off flag.
 */
private fun observePlayback(
    currentPage: String,
    application: DorvoliaApplication,
    expandedState: MutableState<Boolean>,
    playbackState: State<PlaybackUiState>,
    showingSplashState: MutableState<Boolean>,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    return analyticsEffect(currentPage, application, expandedState, playbackState, showingSplashState, scope)
}

/**
 * After a link opens, the stored resolution job reference is cleared without being cancelled. When
 * opening fails, the reference is left and an error is reported.
 */
private fun openSiteUrl(
    context: Context,
    application: DorvoliaApplication,
    siteLinkResolution: MutableState<Job?>,
    url: String,
) {
    if (SiteLinks.open(context, url)) {
        siteLinkResolution.value = null
    } else {
        application.errors.report("Не удалось открыть ссылку сайта.")
    }
}

/**
 * Back first collapses an expanded player. Only when the player is already collapsed does back
 * step the navigation stack.
 */
private fun AppNavigation.closeOnBack(expandedPlayer: MutableState<Boolean>) {
    if (expandedPlayer.value) expandedPlayer.value = false else back()
}

/**
 * Root composable that owns app-wide UI state: splash, expanded player, pending dialogs and the
 * site-link job. It turns the activity's one-shot requests into navigation, sets system-bar
 * styling and records screen views. Drawing is delegated to DorvoliaAppContent.
 */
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
    // startedAt is saveable, so a recreated activity measures the splash time from the first
    // start. Without it the splash would run its full length again.
    val startedAt = rememberSaveable { SystemClock.elapsedRealtime() }
    // Saveable, so a rotation after startup does not show the splash again.
    val showingSplash = rememberSaveable { mutableStateOf(true) }
    val navigation = rememberAppNavigation()
    val currentPage = navigation.current.page
    // Start page of the Bible reader. SiteDestination.Bible links and openBibleReader replace it
    // before the Bible tab opens.
    val bibleUrl = rememberSaveable { mutableStateOf("https://library-site.example/bible-reader/") }
    // These dialog and request states use plain remember and are not saved. A recreated activity
    // drops any open prompt or request in progress.
    val paymentNotice = remember { mutableStateOf(false) }
    val expandedPlayer = rememberSaveable { mutableStateOf(false) }
    val selectedBookUrl = remember { mutableStateOf<String?>(null) }
    val pendingSiteLink = remember { mutableStateOf<String?>(null) }
    val reportShown = remember { mutableStateOf(false) }
    val openingWork = remember { mutableStateOf(false) }
    val workBooks = remember { mutableStateOf<List<WorkBook>?>(null) }
    val pendingWorkTitle = remember { mutableStateOf<String?>(null) }
    val pendingPlayback = remember { mutableStateOf<PendingPlayback?>(null) }
    val appStateHolder = rememberSaveableStateHolder()
    val activity = LocalActivity.current
    val videoPip = (activity as? MainActivity)?.videoPictureInPicture
    // videoOnly is true when the picture-in-picture helper reports that only the video is shown.
    // In that state the back handling, dialogs, notification prompt and incoming-book navigation
    // are held back.
    val videoOnly = videoPip != null && videoPip.videoOnly
    SplashSystemBars(activity?.window, showingSplash.value)
    // Entering picture-in-picture expands the player, so the expanded player is on screen when the
    // window shrinks.
    LaunchedEffect(videoPip?.inPictureInPicture) {
        if (videoPip != null && videoPip.inPictureInPicture) {
            expandedPlayer.value = true
        }
    }
    val context = LocalContext.current
    val app = activity?.application as DorvoliaApplication
    // The notification permission is requested only after the splash is gone and outside
    // video-only mode.
    rememberNotificationPermission(app.notifications, !showingSplash.value && !videoOnly)
    val settingsState = app.settings.state.collectAsStateWithLifecycle()
    // The theme setting is resolved against the system dark mode and the AMOLED default. It yields
    // whether the UI is dark and whether it uses black.
    val appearance = settingsState.value.theme.appearance(
        isSystemInDarkTheme(),
        settingsState.value.defaultDarkIsAmoled,
    )
    val dark = appearance.dark
    // The factory is remembered per application. viewModel returns the same
    // SplashStatisticsViewModel for this owner on later compositions.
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
    // The effect is keyed on the book id and both blocking flags. A book imported during the
    // splash therefore opens as soon as the splash ends. PDF books open the pdf-reader route and
    // others the reader route; consumed() stops a second open.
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
    // This holds the job of the site-link resolution in flight. navigateSite cancels it before
    // starting another, and disposing the navigator effect cancels it too.
    val siteLinkResolution = remember { mutableStateOf<Job?>(null) }

    // Binds the shared navigation, job, API, scope and Bible state to the top-level navigateSite,
    // so callers pass only the destination and the source URL.
    fun navigateSite(destination: SiteDestination, originalUrl: String? = null) {
        ru.dorvolia.android.navigateSite(
            navigation, siteLinkResolution, workApi, coroutineScope, context, app, mediaApi, bibleUrl, destination, originalUrl,
        )
    }

    // Incoming site links collapse the player first, so the destination page is visible.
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
    // Keyed on the entry id, the splash flag and the derived screen name. Every change disposes
    // the previous screen's tracker and starts a new screen view; expanding or collapsing the
    // player counts as a change.
    DisposableEffect(navigation.current.id, showingSplash.value, screen) {
        observePlayback(currentPage, app, expandedPlayer, playbackState, showingSplash, this)
    }
    // Registers a process-wide navigator, so SiteLinks can route parsed links in-app. On dispose
    // it is cleared only if it is still this composition's lambda, because a newer one may have
    // replaced it. The link resolution in flight is cancelled too.
    DisposableEffect(navigation) {
        val navigator: (SiteDestination) -> Unit = { navigateSite(it) }
        SiteLinks.nativeNavigator = navigator
        onDispose {
            if (SiteLinks.nativeNavigator === navigator) {
                SiteLinks.nativeNavigator = null
            }
            siteLinkResolution.value?.cancel()
        }
    }
    val openSiteInApp = settingsState.value.openSiteInApp
    // The effect receives the pending URL, the open-in-app setting, the completion callback, the
    // in-app path, the browser path and the explicit flag. Which path it takes is decided inside
    // IncomingSiteLinkEffect.
    IncomingSiteLinkEffect(
        incomingSiteUrl,
        openSiteInApp,
        onSiteLinkHandled,
        { destination, url -> handleSiteLink(destination, url) },
        { url -> openSiteUrl(context, app, siteLinkResolution, url) },
        incomingSiteExplicit,
    )
    // The request is marked handled before the page opens, so a recomposition cannot open it
    // twice. The player is collapsed and a failed open is reported.
    LaunchedEffect(incomingEditorialUrl) {
        if (incomingEditorialUrl != null) {
            onEditorialHandled()
            expandedPlayer.value = false
            if (!SiteLinks.open(context, incomingEditorialUrl)) {
                app.errors.report("Не удалось открыть страницу уведомления.")
            }
        }
    }
    // The stored URI is parsed again. If it does not parse, the effect returns without calling
    // onCalendarWidgetHandled, and the value stays set.
    LaunchedEffect(incomingCalendarWidget) {
        val destination = WidgetLinks.parse("ru.dorvolia.android.widget.OPEN", incomingCalendarWidget)
            ?: return@LaunchedEffect
        onCalendarWidgetHandled()
        expandedPlayer.value = false
        // A day widget opens its calendar route. A material link goes in-app when SiteLinks can
        // parse it and to the browser otherwise, with an error reported when neither works.
        when (destination) {
            is WidgetDestination.Day -> navigation.open("calendar:${destination.date}")
            is WidgetDestination.Material -> {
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
    // Back is captured only when there is something to close: an expanded player or a navigation
    // stack that can go back. The splash and video-only mode disable it, leaving back to the
    // system.
    BackHandler(
        enabled = !showingSplash.value && !videoOnly && (expandedPlayer.value || navigation.canGoBack),
    ) {
        navigation.closeOnBack(expandedPlayer)
    }
    // Each of these one-shot flags acts and then calls its handler, which sets the activity field
    // back to false. The effect re-runs with false and does nothing.
    LaunchedEffect(callbackOpensProfile) {
        if (callbackOpensProfile) {
            navigation.selectTab("profile")
            onCallbackHandled()
        }
    }
    LaunchedEffect(paymentReturned) {
        if (paymentReturned) {
            navigation.selectTab("fund")
            // The payment notice is raised together with the fund tab. AccountPaymentEffect
            // receives it and lowers it through onShown.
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
    // Opening a work page or the mine tab asks positionSync for a prompt sync. Other routes do
    // not.
    LaunchedEffect(currentPage) {
        if (currentPage.startsWith("work:") || currentPage == "mine") {
            app.positionSync.requestSoon()
        }
    }
    // Runs after every composition. Dark status and navigation bar icons are used only with a
    // light theme while an expanded video is not playing.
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
    // Once the splash ends, it waits 220 ms and then applies the bar icon colours from the theme
    // alone. The SideEffect above applies its own rule again at the next recomposition.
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
    // Passes the saved start time, the current time and the splash budget to
    // remainingSplashMillis: 3000 ms with decorative motion, 900 ms otherwise. The splash ends
    // after the delay this returns. Changing the motion policy restarts the wait.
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
        DorvoliaAppContent(
            fullscreen = videoOnly,
            motionPolicy = motionPolicy,
            playbackController = playbackController,
            playerExpandedState = expandedPlayer,
            videoPip = videoPip,
            navigation = navigation,
            saveableStateHolder = appStateHolder,
            application = app,
            incomingBookViewModel = incomingBooks,
            startupShown = showingSplash,
            dark = dark,
            splashTitle = splashFact,
            settings = settingsState,
            authSessionManager = authManager,
            onAuthAction = { onYandex() },
            scope = coroutineScope,
            workApi = workApi,
            pendingWorkState = openingWork,
            openExternal = downloadPublicBook,
            context = context,
            playbackState = playbackState,
            workBooksState = workBooks,
            pendingWorkTitleState = pendingWorkTitle,
            pendingPlaybackState = pendingPlayback,
            busyState = incomingBook,
            errorDialogShownState = reportShown,
            bibleUrl = bibleUrl,
        )
        // In video-only mode nothing but the content is drawn, so the payment effect and the book
        // dialog are skipped.
        if (videoOnly) {
            return@DorvoliaTheme
        }
        val authenticated = authManager.state.collectAsStateWithLifecycle().value.authenticated
        AccountPaymentEffect(
            authenticated = authenticated,
            notice = paymentNotice.value,
            onShown = { paymentNotice.value = false },
        )
        val selectedUrl = selectedBookUrl.value
        if (selectedUrl != null) {
            // While an import runs, both buttons are disabled and outside taps do not dismiss.
            // Confirming hands the URL to acceptSelected and closes the dialog at once.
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

/**
 * Tracks the link as not handled in-app, cancels any resolution job in flight, then opens the URL
 * in the browser. Failure is reported through the application's errors.
 */
private fun handleAppLink(
    context: Context,
    application: DorvoliaApplication,
    state: MutableState<Job?>,
    url: String,
) {
    trackIncomingAppLink(context, url, false)
    state.value?.cancel()
    if (!SiteLinks.openExternal(context, url)) {
        application.errors.report("Не удалось открыть браузер.")
    }
}

/**
 * Starts one track of a queue. Telemetry is sent first, for the track at the index when it exists;
 * a non-numeric workId is sent as null. If the controller finds a saved position, this state is
 * set to a PendingPlayback so DorvoliaAppContent can ask to resume or restart. Otherwise the track
 * plays, and the player expands only when play returns true.
 */
internal fun MutableState<PendingPlayback?>.requestPlayback(
    scope: kotlinx.coroutines.CoroutineScope,
    controller: ru.dorvolia.android.player.PlaybackController,
    expanded: MutableState<Boolean>,
    queue: PlaybackQueue,
    index: Int,
) {
    queue.tracks.getOrNull(index)?.let {
        AppTelemetry.contentAction(
            if (it.isVideo) AnalyticsContent.VIDEO else AnalyticsContent.AUDIO,
            AnalyticsAction.PLAY,
            contentId = it.fileId,
            workId = it.workId.toLongOrNull(),
        )
    }
    scope.launch {
        val position = controller.resumeCandidate(queue, index)
        if (position != null) {
            value = PendingPlayback(queue, index, position.restoreMillis)
            return@launch
        }
        if (controller.play(queue, index)) expanded.value = true
    }
}

/**
 * Whole-queue version of requestPlayback. The queue-wide candidate picks both the track and its
 * position, and the PendingPlayback is marked wholeQueue so the prompt names that track. With no
 * candidate, play starts at index 0 with resume off.
 */
internal fun MutableState<PendingPlayback?>.requestPlaylist(
    scope: kotlinx.coroutines.CoroutineScope,
    controller: ru.dorvolia.android.player.PlaybackController,
    expanded: MutableState<Boolean>,
    queue: PlaybackQueue,
) {
    queue.tracks.firstOrNull()?.let {
        AppTelemetry.contentAction(if (it.isVideo) AnalyticsContent.VIDEO else AnalyticsContent.AUDIO, AnalyticsAction.PLAY, workId = it.workId.toLongOrNull())
    }
    scope.launch {
        val candidate = controller.resumeQueueCandidate(queue)
        if (candidate != null) {
            value = PendingPlayback(queue, candidate.index, candidate.positionMs, true)
            return@launch
        }
        if (controller.play(queue, 0, false)) expanded.value = true
    }
}

/**
 * This flag lets only one work load run at a time. A second call while loading, or a non-positive
 * id, returns at once. A Failure result reports the server message, and a thrown exception reports
 * the given failure text. Cancellation is rethrown so the coroutine ends normally, and the flag is
 * always reset in finally.
 */
private fun MutableState<Boolean>.withWork(
    scope: kotlinx.coroutines.CoroutineScope,
    apiLookup: ru.dorvolia.android.data.work.WorkApi,
    application: DorvoliaApplication,
    workId: Long,
    failure: String,
    onLoaded: (ru.dorvolia.android.data.work.WorkPage) -> Unit,
) {
    if (value || workId <= 0) return
    value = true
    scope.launch {
        try {
            when (val result = apiLookup.get(workId)) {
                is ru.dorvolia.android.data.network.ApiResult.Failure -> application.errors.report(result.message)
                is ru.dorvolia.android.data.network.ApiResult.Success -> onLoaded(result.value)
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            application.errors.report(failure)
        } finally {
            value = false
        }
    }
}

/**
 * Handles the watch and listen actions; READ returns here and has its own path through
 * requestReadWork. WATCH takes the work's video queue and any other action takes its audio queue.
 * A work without that queue reports an error instead of playing.
 */
internal fun MutableState<Boolean>.requestWorkAction(
    application: DorvoliaApplication,
    scope: kotlinx.coroutines.CoroutineScope,
    controller: ru.dorvolia.android.player.PlaybackController,
    pendingPlayback: MutableState<PendingPlayback?>,
    expanded: MutableState<Boolean>,
    apiLookup: ru.dorvolia.android.data.work.WorkApi,
    workId: Long,
    action: ru.dorvolia.android.ui.home.HomeContentAction,
) {
    if (action == ru.dorvolia.android.ui.home.HomeContentAction.READ) return
    withWork(scope, apiLookup, application, workId, "Не удалось открыть материал в плеере.") { work ->
        val queue = if (action == ru.dorvolia.android.ui.home.HomeContentAction.WATCH) work.video else work.audio
        if (queue == null) application.errors.report("У материала нет файлов выбранного формата.")
        else pendingPlayback.requestPlaylist(scope, controller, expanded, queue)
    }
}

/**
 * Maps a chosen book target to a route. Reader and PDF targets are tracked as reads. A PDF route
 * carries the work id as its argument, and with no page part the reader gets no initial page.
 * External targets go to the supplied opener.
 */
internal fun openBook(
    navigation: AppNavigation,
    open: (BookOpenTarget.External) -> Unit,
    target: BookOpenTarget,
) {
    when (target) {
        is BookOpenTarget.Reader -> {
            AppTelemetry.contentAction(AnalyticsContent.BOOK, AnalyticsAction.READ, contentId = target.bookId)
            navigation.open("reader:${target.bookId}")
        }
        is BookOpenTarget.Pdf -> {
            AppTelemetry.contentAction(AnalyticsContent.BOOK, AnalyticsAction.READ, contentId = target.bookId)
            navigation.open("pdf-reader:${target.bookId}", target.workId.toString())
        }
        is BookOpenTarget.External -> open(target)
    }
}

/**
 * The read is tracked before withWork. It is recorded even when the load is skipped, either
 * because another load is running or because the id is not positive.
 */
internal fun MutableState<Boolean>.requestReadWork(
    application: DorvoliaApplication,
    books: MutableState<List<WorkBook>?>,
    scope: kotlinx.coroutines.CoroutineScope,
    apiLookup: ru.dorvolia.android.data.work.WorkApi,
    workId: Long,
) {
    AppTelemetry.contentAction(AnalyticsContent.WORK, AnalyticsAction.READ, workId = workId)
    withWork(scope, apiLookup, application, workId, "Не удалось открыть книгу.") { work ->
        onReadWorkLoaded(application, books, work)
    }
}

/**
 * The format sheet is shown with all of the work's books when at least one has an open target.
 * When none has a target, only an error is reported and the state stays as it was.
 */
internal fun onReadWorkLoaded(
    application: DorvoliaApplication,
    state: MutableState<List<WorkBook>?>,
    work: WorkPage
) {
    if (
        work.books.any { it.openTargets().isNotEmpty() }
    ) {
        setWorkBooks(
            state,
            work.books
        )
    } else {
        application.errors.report(
            "У этого материала нет доступного книжного файла."
        )
    }
}

/**
 * Plays one stored audio or video file of a work. Any other kind, a non-positive id, or a load
 * already in progress makes it return at once. It starts from the offline store's cached work page
 * and keeps that page unless a fresh load is needed. playbackFile picks the queue and index for
 * the file, which then go through requestPlayback, so a saved position still prompts.
 */
private fun requestMediaFile(
    scope: CoroutineScope,
    openingWork: MutableState<Boolean>,
    application: DorvoliaApplication,
    api: WorkApi,
    controller: PlaybackController,
    pendingPlayback: MutableState<PendingPlayback?>,
    expandedPlayer: MutableState<Boolean>,
    workId: Long,
    fileId: Long,
    kind: String,
    preferFresh: Boolean = false
) {
    // This shares the openingWork flag with withWork. A media request and a work load cannot run
    // at the same time.
    if (
        isOpeningWork(openingWork) ||
        workId <= 0 ||
        fileId <= 0 ||
        kind !in setOf("audio", "video")
    ) {
        return
    }
    setOpeningWork(openingWork, true)
    scope.launch {
        try {
            val offlineStore =
                application.offlineStore
            var page =
                offlineStore.cachedWork(workId)
            val queue = if (kind == "video") {
                page?.video
            } else {
                page?.audio
            }
            val existingTrack =
                queue?.tracks?.find {
                    it.fileId == fileId
                }
            // The file counts as cached only when the cached page lists a track with this file id
            // and the offline store has a local URI for it.
            val cached =
                existingTrack != null &&
                    offlineStore.localUri(
                        existingTrack
                    ) != null
            // Reload the work from the network unless the file is stored locally;
            // on failure the cached page is kept.
            if (!cached || preferFresh) {
                // A network Failure is ignored, so the cached page, or null when there is none, is
                // used below.
                when (
                    val result = api.get(workId)
                ) {
                    is ApiResult.Success -> {
                        page = result.value
                    }
                    is ApiResult.Failure -> Unit
                }
            }
            val playbackTarget =
                page?.let {
                    it.playbackFile(fileId, kind)
                }
            // A null target means neither page lists the file, or no page was found at all. Both
            // cases get the same message.
            if (playbackTarget != null) {
                pendingPlayback.requestPlayback(
                    scope = scope,
                    controller = controller,
                    expanded = expandedPlayer,
                    queue = playbackTarget.first,
                    index = playbackTarget.second
                )
            } else {
                application.errors.report(
                    "Файл больше не доступен. Откройте произведение и выберите другой."
                )
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            application.errors.report(
                "Не удалось открыть файл."
            )
        } finally {
            setOpeningWork(openingWork, false)
        }
    }
}

/**
 * Same rule as closeOnBack, written through the state accessors: collapse an expanded player,
 * otherwise go back.
 */
private fun handleBack(
    navigation: AppNavigation,
    state: MutableState<Boolean>
) {
    if (isPlayerExpanded(state)) {
        setPlayerExpanded(state, false)
    } else {
        navigation.back()
    }
}

/**
 * Single-value accessors over MutableState. analyticsEffect and the navigation helpers read and
 * write their state through these.
 */
private fun isTrackingOff(state: MutableState<Boolean>): Boolean = state.value

private fun setTrackingOff(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun bibleUrl(state: MutableState<String>): String = state.value

private fun isMenuOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPlayerVisible(state: MutableState<Boolean>): Boolean = state.value

private fun setPlayerVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads a non-null PendingPlayback state. The nullable prompt state in DorvoliaApp is read
 * directly instead.
 */
private fun pendingPlayback(state: MutableState<PendingPlayback>): PendingPlayback = state.value

private fun workBooks(state: MutableState<List<WorkBook>>): List<WorkBook> = state.value

private fun setWorkBooks(state: MutableState<List<WorkBook>?>, value: List<WorkBook>) {
    state.value = value
}

private fun isOpeningWork(state: MutableState<Boolean>): Boolean = state.value

private fun setOpeningWork(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isPlayerExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setPlayerExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setBibleUrl(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * These accessors hold the job of the resolution in flight. navigateSite cancels the current job,
 * and resolveSiteLink stores the new one.
 */
private fun currentNavigationJob(state: MutableState<Job?>): Job? = state.value

private fun setNavigationJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun playbackState(state: State<PlaybackUiState>): PlaybackUiState = state.value

/**
 * Starts a screen view for the current screen. The start time is taken first, and the returned
 * ScreenCloseTracker gets it together with the same properties and flag. The caller passes the
 * splash state as the tracking-off flag, so no screen view is recorded while the splash is shown.
 */
private fun analyticsEffect(
    route: String,
    application: DorvoliaApplication,
    handledAnalyticsStart: MutableState<Boolean>,
    playback: State<PlaybackUiState>,
    trackingOff: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    val startedAt = SystemClock.elapsedRealtime()
    // While the player is shown over a queue, the player itself counts as the screen.
    val screenProperties =
        if (isPlayerVisible(handledAnalyticsStart) && playbackState(playback).hasQueue) {
            AnalyticsProperties(
                screen =
                    if (playbackState(playback).current?.isVideo == true) AnalyticsScreen.VIDEO_PLAYER
                    else AnalyticsScreen.AUDIO_PLAYER,
            )
        } else {
            // Otherwise analyticsRoute maps the route string to screen properties.
            analyticsRoute(route)
        }
    if (!isTrackingOff(trackingOff)) application.analytics.track(AnalyticsEvent.SCREEN_VIEW, screenProperties)
    return ScreenCloseTracker(application, screenProperties, startedAt, trackingOff)
}

/**
 * Author pages are addressed by id. The name travels as the navigation argument and is read back
 * as the page title.
 */
internal fun openAuthor(navigation: AppNavigation, id: Long, title: String) {
    navigation.open("media:author:$id", title)
}

/**
 * Loads what a site link points to, then opens it. The navigation revision is taken before the
 * load. The launched job is stored so a later navigateSite can cancel it. Only 400 and 404
 * failures with a source URL fall back to the browser; other failures report the server message.
 */
private fun <T> resolveSiteLink(
    navigation: AppNavigation,
    scope: CoroutineScope,
    context: Context,
    application: DorvoliaApplication,
    navigationJob: MutableState<Job?>,
    externalUrl: String?,
    load: suspend () -> ApiResult<T>,
    onOpen: (T) -> Unit,
) {
    val revision = navigation.revision
    setNavigationJob(
        navigationJob,
        scope.launch {
            val result = load()
            // The user has navigated elsewhere while the link was resolving.
            if (navigation.revision != revision) return@launch
            when (result) {
                is ApiResult.Success -> onOpen(result.value)
                is ApiResult.Failure ->
                    // Links the app cannot resolve fall back to the browser.
                    if (externalUrl != null && result.statusCode in setOf(400, 404)) {
                        if (!SiteLinks.openExternal(context, externalUrl)) {
                            application.errors.report("Не удалось открыть браузер.")
                        }
                    } else {
                        application.errors.report(result.message)
                    }
            }
        },
    )
}

/**
 * Maps a parsed site destination to an app route. Any resolution still in flight is cancelled
 * first, so an earlier slow link cannot open over this one. Work and author slugs need a network
 * lookup through resolveSiteLink. Every other destination becomes a route string at once.
 */
private fun navigateSite(
    navigation: AppNavigation,
    navigationJob: MutableState<Job?>,
    workApi: WorkApi,
    scope: CoroutineScope,
    context: Context,
    application: DorvoliaApplication,
    mediaCatalogApi: MediaCatalogApi,
    bibleUrl: MutableState<String>,
    destination: SiteDestination,
    sourceUrl: String? = null,
) {
    currentNavigationJob(navigationJob)?.cancel()
    when (destination) {
        is SiteDestination.Work -> navigation.open("work:${destination.id}")
        is SiteDestination.WorkHref ->
            resolveSiteLink(
                navigation,
                scope,
                context,
                application,
                navigationJob,
                sourceUrl,
                { workApi.resolve(destination.url) },
                { resolved -> openWorkResolved(navigation, resolved) },
            )
        is SiteDestination.MediaRoute -> navigation.open("media:route:${destination.url}")
        is SiteDestination.SitePage -> {
            // The URL path is trimmed of slashes before matching. A path of /favorites/ becomes
            // favorites and opens mine. An empty path opens home, and any unknown path becomes a
            // site: route shown as a sheet.
            val path = URI(destination.url).path.trim('/')
            val route =
                when (path) {
                    "" -> "home"
                    "profile" -> "profile"
                    "favorites", "watch-later" -> "mine"
                    else -> "site:${destination.url}"
                }
            navigation.open(route)
        }
        is SiteDestination.Campaign -> navigation.open("fund:${destination.id}")
        is SiteDestination.Article -> navigation.open("article:${destination.url}")
        is SiteDestination.Reader ->
            navigation.open(
                "reader:${destination.bookId}",
                destination.chapterAnchor?.let { anchor -> "anchor:$anchor" } ?: "",
            )
        is SiteDestination.AuthorSlug ->
            resolveSiteLink(
                navigation,
                scope,
                context,
                application,
                navigationJob,
                sourceUrl,
                { mediaCatalogApi.resolveAuthorSlug(destination.slug) },
                { resolved -> openAuthorResolved(navigation, resolved) },
            )
        is SiteDestination.Bible -> {
            // The Bible destination sets the reader's start URL before opening the Bible route, so
            // the reader starts at the linked page.
            setBibleUrl(bibleUrl, destination.url)
            navigation.open("bible")
        }
        is SiteDestination.Publications ->
            navigation.open(
                "publications:${destination.kind}:${destination.taxonomy.orEmpty()}:${destination.slug.orEmpty()}",
            )
        SiteDestination.Fund -> navigation.open("fund")
        is SiteDestination.FundDirectory ->
            navigation.open(
                "fund-directory:${destination.section}:${destination.programmeId ?: ""}",
            )
        SiteDestination.FundApplication -> navigation.open("fund-application")
        SiteDestination.Media -> navigation.open("media")
    }
}

/**
 * Adapter from a resolved WorkPage to the work route, in the shape resolveSiteLink's onOpen
 * expects.
 */
private fun openWorkResolved(navigation: AppNavigation, resolved: WorkPage): Unit {
    navigation.open("work:${resolved.id}")
    return Unit
}

/**
 * Adapter from a resolved author link to openAuthor, using its id and name.
 */
private fun openAuthorResolved(navigation: AppNavigation, resolved: MediaAuthorLink): Unit {
    openAuthor(navigation, resolved.id, resolved.name)
    return Unit
}

/**
 * Opens a site link in-app. The player is collapsed and a LINK_OPEN event with the NATIVE action
 * is tracked. The incoming-link tracking call is skipped for links from the home banner. Banner
 * links are instead marked with the SITE_BANNER choice on the event.
 */
private fun onIncomingLink(
    fromHomeBanner: Boolean,
    context: Context,
    application: DorvoliaApplication,
    playerVisible: MutableState<Boolean>,
    navigation: AppNavigation,
    navigationJob: MutableState<Job?>,
    workApi: WorkApi,
    scope: CoroutineScope,
    mediaCatalogApi: MediaCatalogApi,
    bibleUrl: MutableState<String>,
    destination: SiteDestination,
    url: String,
): Unit {
    if (!fromHomeBanner) {
        trackIncomingAppLink(context, url, true)
    }
    setPlayerVisible(playerVisible, false)
    navigateSite(navigation, navigationJob, workApi, scope, context, application, mediaCatalogApi, bibleUrl, destination, url)
    application.analytics.track(
        AnalyticsEvent.LINK_OPEN,
        AnalyticsProperties(
            action = AnalyticsAction.NATIVE,
            choice = if (fromHomeBanner) AnalyticsChoice.SITE_BANNER else null,
        ),
    )
    return Unit
}

// Main content of the app: startup crossfade, player overlays, static page sheet,
// book format sheet and the app's dialogs.
// Provides the motion policy and bottom-bar glass scope around them.
@Composable
private fun DorvoliaAppContent(
    fullscreen: Boolean,
    motionPolicy: AppMotionPolicy,
    playbackController: PlaybackController,
    playerExpandedState: MutableState<Boolean>,
    videoPip: VideoPictureInPicture?,
    navigation: AppNavigation,
    saveableStateHolder: SaveableStateHolder,
    application: DorvoliaApplication,
    incomingBookViewModel: IncomingPersonalBookViewModel,
    startupShown: MutableState<Boolean>,
    dark: Boolean,
    splashTitle: State<String?>,
    settings: State<SettingsState>,
    authSessionManager: AuthSessionManager,
    onAuthAction: () -> Unit,
    scope: CoroutineScope,
    workApi: WorkApi,
    pendingWorkState: MutableState<Boolean>,
    openExternal: (BookOpenTarget.External) -> Unit,
    context: Context,
    playbackState: State<PlaybackUiState>,
    workBooksState: MutableState<List<WorkBook>?>,
    pendingWorkTitleState: MutableState<String?>,
    pendingPlaybackState: MutableState<PendingPlayback?>,
    busyState: State<IncomingPersonalBookUiState>,
    errorDialogShownState: MutableState<Boolean>,
    bibleUrl: MutableState<String>,
) {
    // The motion policy is provided to every screen below, so they can follow the same
    // decorative-motion choice.
    CompositionLocalProvider(
        LocalAppMotionPolicy provides motionPolicy
    ) {
        BottomBarGlassScope {
            Box(Modifier.fillMaxSize()) {
                // Swaps between splash and app content. It fades for 180 ms with decorative motion
                // and switches instantly without it.
                Crossfade(
                    targetState = startupShown.value,
                    modifier = Modifier.pipBackground(fullscreen),
                    animationSpec = if (motionPolicy.decorative) tween(durationMillis = 180) else snap(),
                    label = "Старт приложения",
                ) { showSplash ->
                    if (showSplash) {
                        // The splash fact is hidden when the hideSplashStatistics setting is on.
                        // The splash title is null until the statistics view model has one.
                        DorvoliaSplashScreen(
                            dark = dark,
                            fact = splashTitle.value.takeUnless { settings.value.hideSplashStatistics },
                        )
                    } else {
                        // The page drawn underneath is the navigation's content entry. Its
                        // saveable state is kept per entry by the shared holder.
                        NavigationEntryScope(navigation, saveableStateHolder, navigation.contentEntry) {
                            dorvoliaAppPage(
                                navigation,
                                authSessionManager,
                                onAuthAction,
                                application,
                                scope,
                                workApi,
                                playbackController,
                                playerExpandedState,
                                bibleUrl,
                                openExternal,
                                context,
                                playbackState,
                                workBooksState,
                                pendingWorkState,
                                pendingPlaybackState,
                            )
                        }
                    }
                }
                // The mini player shows only after startup, outside fullscreen, with a queue, and
                // while the full player is collapsed. It and the expanded player are never shown
                // together.
                if (!startupShown.value && !fullscreen && playbackState.value.hasQueue && !playerExpandedState.value) {
                    MiniPlayer(
                        state = playbackState.value,
                        controller = playbackController,
                        onExpand = { playerExpandedState.value = true },
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
                // Fullscreen forces the expanded player whenever there is a queue. The video
                // bounds it reports go to picture-in-picture for the source rectangle.
                if (!startupShown.value && (playerExpandedState.value || fullscreen) && playbackState.value.hasQueue) {
                    ExpandedPlayer(
                        state = playbackState.value,
                        controller = playbackController,
                        fullscreen = fullscreen,
                        onCollapse = { playerExpandedState.value = false },
                        onVideoBoundsChanged = { rect -> videoPip?.updateVideoBounds(rect) },
                    )
                }
                // site: routes are drawn as a sheet over the content page, with their own entry
                // scope. Dismissing the sheet steps back through navigation.
                if (!startupShown.value && !fullscreen && navigation.current.page.startsWith("site:")) {
                    NavigationEntryScope(navigation, saveableStateHolder) {
                        StaticPageSheet(
                            url = navigation.current.page.removePrefix("site:"),
                            onDismiss = navigation::back,
                        )
                    }
                }
                // The legacy import, update and public download hosts get the same gate, so none
                // of them shows during the splash or in fullscreen.
                LegacyImportEffect(application, !startupShown.value && !fullscreen)
                UpdateHost(!startupShown.value && !fullscreen)
                PublicBookDownloadHost(!startupShown.value && !fullscreen)
                // Reported errors wait until startup and fullscreen end, then show one at a time.
                val errorSnackbar = remember { SnackbarHostState() }
                if (!startupShown.value && !fullscreen) {
                    // The collector starts when the gate opens and is cancelled when the gate
                    // closes. showSnackbar suspends, so each message waits for the previous one to
                    // go.
                    LaunchedEffect(Unit) { application.errors.messages.collect { errorSnackbar.showSnackbar(it) } }
                }
                // The host is pinned to the bottom above the navigation bar, 78 dp up, which keeps
                // it above the bottom of the screen content.
                SnackbarHost(errorSnackbar, Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 78.dp))
                // The busy dialog appears only outside startup and fullscreen. Dismissing it and
                // confirming it go to separate view model calls.
                if (busyState.value.busy) {
                    if (!startupShown.value && !fullscreen) {
                        AlertDialog(
                            onDismissRequest = incomingBookViewModel::dismissBusy,
                            confirmButton = {
                                TextButton(onClick = incomingBookViewModel::confirmBusy) {
                                    Text("Продолжить")
                                }
                            },
                            title = { Text("Операция выполняется") },
                            text = { Text("Подождите несколько минут. Нельзя повторить одну операцию.") },
                        )
                    }
                }
                val books = workBooksState.value
                // Choosing a format closes the sheet before openBook runs. The sheet is not drawn
                // in fullscreen, but its state is kept.
                if (books != null && !fullscreen) {
                    BookFormatSheet(
                        books = books,
                        onDismiss = { workBooksState.value = null },
                        onChoose = { target ->
                            workBooksState.value = null
                            openBook(navigation, openExternal, target)
                        },
                    )
                }
                val pending = pendingPlaybackState.value
                // The resume prompt set by requestPlayback or requestPlaylist. Dismissing it
                // starts nothing, and each button clears it before playing.
                if (pending != null && !fullscreen) {
                    AlertDialog(
                        onDismissRequest = { pendingPlaybackState.value = null },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        pendingPlaybackState.value = null
                                        // resume is true here, so play continues from the saved
                                        // position, then the player expands.
                                        playbackController.play(pending.queue, pending.index, true)
                                        playerExpandedState.value = true
                                    }
                                },
                            ) { Text("Продолжить") }
                        },
                        dismissButton = {
                            TextButton(
                                onClick = {
                                    scope.launch {
                                        pendingPlaybackState.value = null
                                        // resume is false here, unlike the "continue" branch, so
                                        // playback does not resume from the saved position.
                                        playbackController.play(pending.queue, pending.index, false)
                                        playerExpandedState.value = true
                                    }
                                },
                            ) { Text("Сначала") }
                        },
                        title = { Text("Продолжить или начать сначала?") },
                        text = {
                            Text(
                                if (pending.wholeQueue) {
                                    "Продолжить с файла «${pending.queue.tracks[pending.index].title}» с ${formatTime(pending.positionMs)}?"
                                } else {
                                    "Файл уже запускался. Продолжить с ${formatTime(pending.positionMs)}?"
                                },
                            )
                        },
                    )
                }
                // A generic error dialog held back until startup and fullscreen end. Both its
                // dismissal and its button lower the flag.
                if (errorDialogShownState.value && !startupShown.value && !fullscreen) {
                    AlertDialog(
                        onDismissRequest = { errorDialogShownState.value = false },
                        confirmButton = {
                            TextButton(onClick = { errorDialogShownState.value = false }) {
                                Text("Закрыть")
                            }
                        },
                        title = { Text("Ошибка") },
                        text = { Text("Не удалось выполнить операцию.") },
                    )
                }
            }
        }
    }
}

/**
 * Chooses the screen for the content entry's route string and builds its callbacks. Exact routes
 * are matched by equality and parameterised ones by prefix, with the id parsed after the prefix.
 * An id that does not parse draws nothing, and any route left unmatched, home among them, shows
 * HomeScreen. Callbacks are remembered so screens get the same lambda across recompositions.
 */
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
    onFundWork: (BookOpenTarget.External) -> Unit,
    context: Context,
    playbackState: State<PlaybackUiState>,
    readingWork: MutableState<List<WorkBook>?>,
    workPreparing: MutableState<Boolean>,
    mediaError: MutableState<PendingPlayback?>,
) {
    val page = navigation.contentEntry.page
    when {
        // "profile:subscriptions" uses the same screen as "profile" and asks it to open
        // subscriptions.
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

        // "downloads" shares MineScreen with "mine" and sets requestDownloads so the downloads
        // section opens.
        page == "mine" || page == "downloads" -> {
            val qw = playbackState.value.hasQueue
            val downloadsRoute = page == "downloads"
            val goHome = remember(navigation) { { navigation.selectTab("home") } }
            val goProfile = remember(navigation) { { navigation.selectTab("profile") } }
            val openWork = remember(navigation) { { id: Long -> navigation.open("work:$id") } }
            val onMineOpen = remember(navigation) { navigation::open }
            // Read actions load the work into the format sheet. Watch and listen actions go
            // through requestWorkAction, which may raise the resume prompt.
            val onMineWorkAction = remember(scope, api, application, controller, playerExpanded) {
                { id: Long, action: HomeContentAction ->
                    if (action == HomeContentAction.READ) {
                        workPreparing.requestReadWork(application, readingWork, scope, api, id)
                    } else {
                        workPreparing.requestWorkAction(application, scope, controller, mediaError, playerExpanded, api, id, action)
                    }
                }
            }
            // Mine opens files with preferFresh off, so a locally stored file plays from the
            // cached work page without a network reload.
            val onMineMedia = remember(scope, application, api, controller, playerExpanded) {
                { id: Long, storageId: Long, kind: String ->
                    requestMediaFile(scope, workPreparing, application, api, controller, mediaError, playerExpanded, id, storageId, kind)
                }
            }
            val onMineReader = remember(navigation) { { id: Long -> navigation.open("reader:$id") } }
            val onMineFund = remember(navigation) { { navigation.selectTab("fund") } }
            // Tab names switch tabs, fund: routes open a campaign, and anything else is ignored.
            // The trailing Unit makes the lambda return Unit for every branch.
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
            // Search passes preferFresh as true, so the work is always reloaded from the network
            // before the file is looked up. The cached page is kept only if that load fails.
            val onSearchMediaAction = remember(scope, application, api, controller, playerExpanded) {
                { id: Long, storageId: Long, kind: String ->
                    requestMediaFile(scope, workPreparing, application, api, controller, mediaError, playerExpanded, id, storageId, kind, true)
                }
            }
            val onSearchAction = remember(scope, api, application, controller, playerExpanded) {
                { id: Long, action: HomeContentAction ->
                    if (action == HomeContentAction.READ) {
                        workPreparing.requestReadWork(application, readingWork, scope, api, id)
                    } else {
                        workPreparing.requestWorkAction(application, scope, controller, mediaError, playerExpanded, api, id, action)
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
            // takeIf keeps the id only on category routes. For example, "media:category:12" gives
            // 12, while "media:author:5" leaves the prefix in place, which fails to parse and
            // gives null.
            val categoryId = page.removePrefix("media:category:").toLongOrNull()?.takeIf { page.startsWith("media:category:") }
            val categoryTitle = navigation.contentEntry.argument
            // Only category and route pages get a back callback; the media tab and author pages
            // get none here. Authors get their own callback through onAuthorBack.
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
            // The Bible button goes through openBibleReader, which resets the start URL before
            // switching tabs.
            val goBible = remember(bibleUrl, navigation) { { openBibleReader(navigation, bibleUrl) } }
            val openSearch = remember(navigation) { { navigation.open("search") } }
            val openWork = remember(navigation) { { id: Long -> navigation.open("work:$id") } }
            val onMediaWorkAction = remember(scope, api, application, controller, playerExpanded) {
                { id: Long, action: HomeContentAction ->
                    workPreparing.requestWorkAction(application, scope, controller, mediaError, playerExpanded, api, id, action)
                }
            }
            val onMediaReadWork = remember(scope, api, application) {
                { id: Long -> workPreparing.requestReadWork(application, readingWork, scope, api, id) }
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
            // An unknown kind falls back to BLOG. For "publications:blog:a:b" the parts are
            // publications, blog, a and b, and with a limit of 4 the last part keeps any further
            // colons.
            val publicationKind = PublicationKind.entries.firstOrNull { it.api == publicationParts.getOrNull(1) } ?: PublicationKind.BLOG
            val publicationAuthor = publicationParts.getOrNull(2)?.takeIf { it.isNotBlank() }
            val publicationCategory = publicationParts.getOrNull(3)?.takeIf { it.isNotBlank() }
            // An empty third or fourth part, as navigateSite writes for missing values, leaves the
            // filter null.
            val publicationFilter = if (publicationAuthor != null && publicationCategory != null) PublicationFilter(publicationAuthor, publicationCategory) else null
            PublicationCatalogScreen(publicationKind, publicationFilter, remember(navigation) { navigation::back })
        }

        page == "bible" -> {
            val goHome = remember(navigation) { { navigation.selectTab("home") } }
            val goMine = remember(navigation) { { navigation.selectTab("mine") } }
            val goProfile = remember(navigation) { { navigation.selectTab("profile") } }
            val goFund = remember(navigation) { { navigation.selectTab("fund") } }
            // When the reader reports a library request as consumed, the start URL is reset to a
            // fixed page.
            val openExternalBible = remember(bibleUrl) { { bibleUrl.value = "https://site.example/bible-reader/" } }
            BibleReaderScreen(
                startUrl = bibleUrl.value,
                onHome = goHome,
                onMine = goMine,
                onProfile = goProfile,
                onFund = goFund,
                hasPlayer = playbackState.value.hasQueue,
                onLibraryRequestConsumed = openExternalBible,
                readingVisible = !playerExpanded.value || !playbackState.value.hasQueue,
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
                    onMedia = remember(navigation) { { navigation.selectTab("media") } },
                    onProfile = remember(navigation) { { navigation.selectTab("profile") } },
                    onPlay = remember(scope, controller, playerExpanded) { RequestPlaybackRef(scope, controller, mediaError, playerExpanded) },
                    onPlayAll = remember(scope, controller, playerExpanded) { RequestPlaylistRef(scope, controller, mediaError, playerExpanded) },
                    onMine = remember(navigation) { { navigation.selectTab("mine") } },
                    onDownloads = remember(navigation) { { navigation.open("downloads") } },
                    onFund = remember(navigation) { { navigation.selectTab("fund") } },
                    onOpenBook = remember(navigation, onFundWork) { OpenBookRef(navigation, onFundWork) },
                    onAuthor = remember(navigation) { { author: WorkAuthor -> openAuthor(navigation, author.id, author.name) } },
                    onRelatedWorkAction = remember(scope, api, application, controller, playerExpanded) {
                        { workId: Long, action: HomeContentAction ->
                            if (action == HomeContentAction.READ) {
                                workPreparing.requestReadWork(application, readingWork, scope, api, workId)
                            } else {
                                workPreparing.requestWorkAction(application, scope, controller, mediaError, playerExpanded, api, workId, action)
                            }
                        }
                    },
                    hasPlayer = playbackState.value.hasQueue,
                )
            }
        }

        page.startsWith("fund-directory:") -> {
            // For "fund-directory:x:" the third part is empty and fundId is null. A section that
            // no entry's wire value matches draws nothing.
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
                onApplication = remember(bibleUrl, navigation) { { openBibleReader(navigation, bibleUrl) } },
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
                    onApplication = remember(bibleUrl, navigation) { { openBibleReader(navigation, bibleUrl) } },
                    hasQueuedPlayback = playbackState.value.hasQueue,
                    onOpenFund = remember(navigation) { { navigation.selectTab("fund") } },
                )
            }
        }

        page.startsWith("calendar:") -> {
            // A date that calendarWidgetDate cannot parse draws nothing for this route.
            calendarWidgetDate(page.removePrefix("calendar:"))?.let { date ->
                CalendarDayScreen(
                    date = date,
                    onBack = remember(navigation) { navigation::back },
                    hasPlayer = playbackState.value.hasQueue,
                )
            }
        }

        else -> {
            // Reached for "home" and any route no branch matched. Radio items use the same
            // single-track playback path as work pages.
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
                        workPreparing.requestWorkAction(application, scope, controller, mediaError, playerExpanded, api, id, action)
                    }
                },
                onReadWorkAction = remember(scope, api, application) {
                    { id: Long ->
                        workPreparing.requestReadWork(application, readingWork, scope, api, id)
                    }
                },
                onRadioWorkAction = remember(scope, controller, playerExpanded) { RequestPlaybackRef(scope, controller, mediaError, playerExpanded) },
            )
        }
    }
}

// Opens the Bible reader page and switches to the Bible tab.
private fun openBibleReader(navigation: AppNavigation, bibleUrlState: MutableState<String>) {
    // The start URL is reset before the tab switch, so a page left by an earlier Bible link does
    // not carry over.
    bibleUrlState.value = "https://dorvolia.ru/bible-reader/"
    navigation.selectTab("bible")
}

// Dismisses the pending playback prompt, then starts the chosen playback in the given scope.
private fun <T> confirmPendingPlayback(
    scope: CoroutineScope,
    pendingPlaybackState: MutableState<PendingPlayback?>,
    controller: PlaybackController,
    playback: PendingPlayback,
    playbackState: MutableState<T>,
    startPlayback: suspend (PlaybackController, PendingPlayback, MutableState<T>) -> Unit
) {
    // The prompt is cleared at once, before the launched coroutine starts playback. It therefore
    // closes even while the start is still suspended.
    pendingPlaybackState.value = null
    scope.launch {
        startPlayback(controller, playback, playbackState)
    }
}
