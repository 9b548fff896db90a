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

class MainActivity : ComponentActivity() {
    private var openProfileFromCallback by mutableStateOf(false)
    private var openFundFromPaymentReturn by mutableStateOf(false)
    private var openDownloadsFromNotification by mutableStateOf(false)
    private var incomingSiteUrl by mutableStateOf<String?>(null)
    private var incomingSiteExplicit by mutableStateOf(false)
    private var incomingCalendarWidget by mutableStateOf<String?>(null)
    private var incomingEditorialUrl by mutableStateOf<String?>(null)
    private val incomingBooks: IncomingPersonalBookViewModel by viewModels {
        viewModelFactory { initializer {
            val app = application as DorvoliaApplication
            IncomingPersonalBookViewModel(app.personalBooks, app.errors::report)
        } }
    }
    internal val videoPictureInPicture by lazy {
        val playback = (application as DorvoliaApplication).playback
        VideoPictureInPicture(this, playback.state) { playback.pause() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        incomingSiteUrl = savedInstanceState?.getString(INCOMING_SITE_URL)
        incomingSiteExplicit = savedInstanceState?.getBoolean(INCOMING_SITE_EXPLICIT) ?: false
        incomingCalendarWidget = savedInstanceState?.getString(INCOMING_CALENDAR_WIDGET)
        incomingEditorialUrl = savedInstanceState?.getString(INCOMING_EDITORIAL_URL)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // The splash is removed at once, without an exit animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) splashScreen.setOnExitAnimationListener { it.remove() }
        setTheme(R.style.Theme_Dorvolia)
        // Runs after the saved fields are restored, so values taken from the current intent
        // overwrite the restored ones.
        handleAppIntent(intent)
        if (savedInstanceState != null) {
            val bookId = savedInstanceState.getLong(INCOMING_BOOK_ID)
            // getLong yields 0 when the key is absent, so only a stored negative id is restored;
            // zero and positive ids are skipped.
            if (bookId < 0) incomingBooks.restoreOpening(bookId)
        }
        val bookUri = savedInstanceState?.getString(INCOMING_BOOK_URI)
        // Reopen the saved URI only when the view model is idle and holds no book id, so a
        // surviving view model or the book restored above is not opened twice.
        if (bookUri != null && !incomingBooks.state.value.busy && incomingBooks.state.value.bookId == null)
            incomingBooks.open(Uri.parse(bookUri))
        videoPictureInPicture.start()
        // Hold the first frame until the settings are loaded and the content is set.
        var contentReady = false
        // Returning false cancels each frame until contentReady is set; once it is true, the
        // listener removes itself and lets that frame draw.
        window.decorView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (contentReady) window.decorView.viewTreeObserver.removeOnPreDrawListener(this)
                return contentReady
            }
        })
        lifecycleScope.launch {
            (application as DorvoliaApplication).settings.awaitLoaded()
            setContent {
            DorvoliaApp(
                onYandexLogin = ::launchYandex,
                openProfileFromCallback = openProfileFromCallback,
                onProfileOpenConsumed = { openProfileFromCallback = false },
                openFundFromPaymentReturn = openFundFromPaymentReturn,
                onFundOpenConsumed = { openFundFromPaymentReturn = false },
                openDownloadsFromNotification = openDownloadsFromNotification,
                onDownloadsOpenConsumed = { openDownloadsFromNotification = false },
                incomingSiteUrl = incomingSiteUrl,
                incomingSiteExplicit = incomingSiteExplicit,
                incomingCalendarWidget = incomingCalendarWidget,
                onCalendarWidgetConsumed = { incomingCalendarWidget = null },
                incomingEditorialUrl = incomingEditorialUrl,
                onEditorialUrlConsumed = { incomingEditorialUrl = null },
                incomingBooks = incomingBooks,
                onIncomingSiteConsumed = {
                    incomingSiteUrl = null
                    incomingSiteExplicit = false
                },
            )
            }
            // Set only after setContent, so the first frame that passes already contains the
            // composed UI.
            contentReady = true
        }
    }

    override fun onStart() {
        (application as DorvoliaApplication).network.refresh()
        super.onStart()
    }

    /**
     * setIntent makes getIntent return the newest intent rather than the launch one.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); handleAppIntent(intent) }
    override fun onSaveInstanceState(outState: Bundle) {
        // Keys are written only for non-null values; string reads of absent keys return null in
        // onCreate.
        incomingBooks.state.value.bookId?.let { outState.putLong(INCOMING_BOOK_ID, it) }
        incomingBooks.state.value.uri?.let { outState.putString(INCOMING_BOOK_URI, it.toString()) }
        incomingSiteUrl?.let { outState.putString(INCOMING_SITE_URL, it) }
        incomingEditorialUrl?.let { outState.putString(INCOMING_EDITORIAL_URL, it) }
        outState.putBoolean(INCOMING_SITE_EXPLICIT, incomingSiteExplicit)
        incomingCalendarWidget?.let { outState.putString(INCOMING_CALENDAR_WIDGET, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onPictureInPictureUiStateChanged(pipState: PictureInPictureUiState) {
        super.onPictureInPictureUiStateChanged(pipState)
        if (pipState.isTransitioningToPip) videoPictureInPicture.onTransitionStarted()
    }

    private fun handleAppIntent(intent: Intent?) {
        if (intent != null && intent.action in setOf(Intent.ACTION_VIEW, Intent.ACTION_SEND)) {
            val uri = if (intent.action == Intent.ACTION_SEND) IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java) else intent.data
            // A null uri has a null scheme, which is not in the set, so uri is non-null inside
            // this branch.
            if (uri?.scheme in setOf(ContentResolver.SCHEME_CONTENT, ContentResolver.SCHEME_FILE)) {
                // Clearing the data and stream extra means a later pass over this same Intent
                // object does not open the book again.
                intent.data = null
                intent.removeExtra(Intent.EXTRA_STREAM)
                incomingBooks.open(uri!!)
                return
            }
        }
        if (intent?.action == "ru.dorvolia.android.widget.OPEN") {
            val uri = intent.data?.toString()
            // The widget URI is kept only when WidgetLinks.parse accepts it, but the data is
            // cleared either way.
            if (WidgetLinks.parse(intent.action, uri) != null) incomingCalendarWidget = uri
            intent.data = null
            return
        }
        // The extra is removed so the downloads screen is requested once; handling then goes on to
        // the intent's data.
        if (intent?.getBooleanExtra("openDownloads", false) == true) {
            openDownloadsFromNotification = true
            intent.removeExtra("openDownloads")
        }
        val uri = intent?.data ?: return
        // getLongExtra defaults to 0, so only a positive id marks an editorial notification.
        val msg = intent.getLongExtra("editorial_message_id", 0L)
        if (msg > 0) {
            intent.removeExtra("editorial_message_id")
            intent.data = null
            incomingEditorialUrl = NotificationParser.safeUrl(uri.toString())
            // The notification is reported as opened only when safeUrl accepted the link.
            if (incomingEditorialUrl != null) {
                (application as DorvoliaApplication).notifications.opened(msg, AnalyticsPushSource.NOTIFICATION)
            }
            return
        }
        if (intent.action == Intent.ACTION_VIEW) {
            val explicit = IncomingSiteLinks.explicitContentUrl(uri.toString())
            // An explicit content URL takes precedence over a plain web URL for the same link.
            val site = explicit ?: IncomingSiteLinks.webUrl(uri.toString())
            if (site != null) {
                intent.data = null
                if (IncomingSiteLinks.destination(site) != null) {
                    incomingSiteUrl = IncomingSiteLinks.contentUrl(site)
                    incomingSiteExplicit = explicit != null
                } else {
                    trackIncomingAppLink(this, site, false)
                    if (!SiteLinks.openExternal(this, site)) (application as DorvoliaApplication).errors.report("Не удалось открыть браузер.")
                }
                return
            }
            if (uri.scheme == "dorvolia" && uri.host == "open") {
                intent.data = null
                return
            }
        }
        // && binds tighter than ||, so this matches auth/callback or donation/result only.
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
     * Any exception from either step yields false; login state is begun before the browser opens.
     */
    private fun launchYandex(): Boolean = try {
        (application as DorvoliaApplication).auth.beginYandexLogin()
        SiteLinks.openExternal(this, "https://books.example/api/app/v1/auth/oauth/yandex/start")
    } catch (_: Exception) { false }

    private companion object {
        const val INCOMING_SITE_URL = "incomingSiteUrl"
        const val INCOMING_EDITORIAL_URL = "incomingEditorialUrl"
        const val INCOMING_SITE_EXPLICIT = "incomingSiteExplicit"
        const val INCOMING_CALENDAR_WIDGET = "incomingCalendarWidget"
        const val INCOMING_BOOK_ID = "incomingBookId"
        const val INCOMING_BOOK_URI = "incomingBookUri"
    }
}
