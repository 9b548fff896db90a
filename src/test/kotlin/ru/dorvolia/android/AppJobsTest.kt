/*
 * Tests DorvoliaApplication's start under Robolectric: restoring a saved session, the splash fact
 * and then home, the theme and reduced-motion settings, connectivity tracking, and the analytics
 * events sent on start, on a diagnostics flush and on an incoming link. Two tests build a second
 * DorvoliaApplication by hand, attach the running app's base context through reflection and call
 * onCreate, so the new instance reads the same files as it would after a process restart. The
 * app's coroutines run on the main looper, so the tests poll: they idle the Robolectric main
 * looper with short sleeps until a condition holds or a deadline passes. texts() gathers the
 * visible compose texts for the assertions.
 */
package ru.dorvolia.android

import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout
import java.io.File
import java.io.IOException
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import ru.dorvolia.analytics.AnalyticsDriver
import ru.dorvolia.analytics.AppAnalytics
import ru.dorvolia.analytics.FileDiagnosticJournal
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.auth.AuthApi
import ru.dorvolia.android.data.auth.SecureSessionStore
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.NetworkStatus
import ru.dorvolia.android.data.settings.ThemeChoice
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend

/** Application start: onCreate's jobs, splash then home, theme and motion, connectivity; analytics. */
@RunWith(AppTestRunner::class)
class AppJobsTest {
    /**
     * The rule launches no activity of its own; each test starts MainActivity through
     * ActivityScenario, and the rule's mainClock then drives that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The running test application, whose settings, network monitor, error reporter and auth are
     * the same objects the launched activities use.
     */
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /** A playback service bound by an earlier test is never destroyed; its session would block the next one. */
    @Before
    @After
    fun releaseSessions() = TestBackend.releasePlaybackSessions()

    @Test
    fun startRestoresTheSavedSession() {
        // The login goes through TestBackend and the session is stored before the second instance
        // exists, so only its restore path can sign it in; the cast throws if login returns
        // anything but Success.
        runBlocking {
            val session = (AuthApi().login("demo@example.com", "demo12345") as ApiResult.Success).value
            SecureSessionStore(app).write(session)
        }
        // A second start of the application on the same files, as after a process restart.
        val restarted = DorvoliaApplication()
        // attachBaseContext is protected on ContextWrapper, so reflection is the way to give an
        // instance built with its constructor the app's context; without it onCreate would have no
        // files or system services.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(restarted, app.baseContext)
        restarted.onCreate()
        val deadline = System.currentTimeMillis() + 20_000
        // Restoring completes on the main looper, so the loop idles it until a user is present and
        // nothing is busy, giving up after 20 seconds so the assertions report the state instead
        // of hanging.
        while (restarted.auth.state.value.let { it.user == null || it.isBusy } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val state = restarted.auth.state.value
        // The state's toString is the failure message, showing the whole state if restore ended
        // with a warning or never initialized.
        assertTrue(state.toString(), state.initialized && !state.isBusy && state.warning == null)
        assertEquals("demo@example.com", state.user?.email)
    }

    @Test
    fun splashShowsAStatisticFactThenTheHomeScreen() {
        // Records a count of 3 under the owner key for no signed-in user, so the splash has a
        // figure to state; it runs off the main thread while the main looper keeps turning.
        awaitOffMain { app.localStatistics.helped(app.playbackStore.ownerKey(null), 3) }
        // Each launch of MainActivity in this file is preceded by this binding of the playback
        // service.
        TestBackend.bindPlaybackService()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use { scenario ->
            compose.mainClock.autoAdvance = false
            // The splash's clock stands still while the fact loads off the main thread, however slow the machine.
            lateinit var fact: StateFlow<String?>
            // Taken from the activity's ViewModelProvider, so this is the same view model instance
            // the splash observes.
            scenario.onActivity { fact = ViewModelProvider(it)[SplashStatisticsViewModel::class.java].fact }
            val deadline = System.currentTimeMillis() + 20_000
            // Polls until the fact has loaded, idling the main looper so its work can finish; 20
            // seconds is only an upper bound.
            while (fact.value == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            // One frame lets the composition show the loaded fact while the splash clock barely
            // moves.
            compose.mainClock.advanceTimeByFrame()
            // Either wording passes, the count of 3 recorded above or the app-open count; this
            // test does not fix which one the view model picks.
            assertTrue(texts().toString(), texts().any { it.startsWith("Получателей вашей помощи: 3") || it.startsWith("Приложение открывалось") })
            compose.mainClock.autoAdvance = true
            // 4000 ms of compose time passes the 3000 ms splash, so home should follow.
            compose.mainClock.advanceTimeBy(4_000)
            // Home, with the update the stand-in offers in its dialog.
            runCatching { compose.waitUntil(20_000) { "Медиатека" in texts() && "Обновление Предания · 0.2.0" in texts() } }
            assertTrue(texts().toString(), "Медиатека" in texts() && "Обновление Предания · 0.2.0" in texts())
        }
    }

    @Test
    fun themeChoiceSetsTheAppNightModeAndReducedMotionShortensTheSplash() {
        // The application's own settings store, so changes made here reach the UiModeManager
        // through the app.
        val settings = app.settings
        // awaitLoaded comes first so the values are changed only after the stored ones have been
        // read; flush is awaited before the night mode is checked.
        awaitOffMain {
            settings.awaitLoaded()
            settings.setTheme(ThemeChoice.DARK)
            settings.setReduceMotion(true)
            settings.flush()
        }
        val uiMode = shadowOf(app.getSystemService(UiModeManager::class.java))
        // Checked right after flush with no activity running, so the night mode has to be applied
        // by the time flush returns.
        assertEquals(UiModeManager.MODE_NIGHT_YES, uiMode.applicationNightMode)
        TestBackend.bindPlaybackService()
        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            // The splash lasts 900 ms of compose time with reduced motion instead of 3000 ms.
            compose.mainClock.autoAdvance = false
            // With the clock stopped, each pass advances one frame of 16 ms; 150 frames is about
            // 2400 ms, short of the 3000 ms splash but far past 900 ms, so reaching home within
            // that many frames shows the shortened splash.
            var frames = 0
            while ("Медиатека" !in texts() && frames++ < 150) {
                compose.mainClock.advanceTimeByFrame()
                // The sleep gives real time between frames to work not driven by the compose
                // clock.
                Thread.sleep(60)
            }
            assertTrue(texts().toString(), frames < 150)
        }
        // Switching to LIGHT checks that the night mode follows the choice both ways, and leaves
        // the shared settings light for later tests.
        awaitOffMain { settings.setTheme(ThemeChoice.LIGHT); settings.flush() }
        assertEquals(UiModeManager.MODE_NIGHT_NO, uiMode.applicationNightMode)
    }

    @Test
    fun networkStatusFollowsTheDefaultNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val monitor = app.network
        // With no active network, refresh reports OFFLINE.
        shadowOf(manager).setActiveNetworkInfo(null)
        monitor.refresh()
        assertEquals(NetworkStatus.OFFLINE, monitor.state.value)
        // A connected Wi-Fi network info makes activeNetwork non-null, so its Network can be
        // passed to the monitor's callbacks.
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val network = manager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Each callback registered with the manager is driven in turn: onAvailable alone leaves
        // the status UNKNOWN, and only capabilities that include INTERNET make it ONLINE.
        shadowOf(manager).networkCallbacks.forEach {
            it.onAvailable(network)
            assertEquals(NetworkStatus.UNKNOWN, monitor.state.value)
            it.onCapabilitiesChanged(network, capabilities)
        }
        assertEquals(NetworkStatus.ONLINE, monitor.state.value)
        // Losing the network takes the status straight back to OFFLINE.
        shadowOf(manager).networkCallbacks.forEach { it.onLost(network) }
        assertEquals(NetworkStatus.OFFLINE, monitor.state.value)
    }

    @Test
    fun startTracksAppStartOnceSettingsLoadAndFlushesDiagnosticsEveryFiveMinutes() {
        // Event names in the order the driver receives them.
        val reported = mutableListOf<String>()
        // The analytics' monotonic clock reads this variable, so the test moves it by hand past
        // the five-minute mark.
        var clock = 0L
        val analytics = AppAnalytics(recorder { name, _ -> reported += name }, allowedInBuild = true, monotonicMillis = { clock })
        val restarted = DorvoliaApplication()
        // The application's analytics, with a recording driver in place of the SDK's.
        DorvoliaApplication::class.java.getDeclaredField("analytics\$delegate").apply { isAccessible = true }.set(restarted, lazyOf(analytics))
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(restarted, app.baseContext)
        restarted.onCreate()
        // Waits off the main thread, at most 10 seconds, for the first event while the main looper
        // runs.
        awaitOffMain { withTimeout(10_000) { while (reported.isEmpty()) delay(10) } }
        assertEquals(listOf("app_start"), reported)
        // One reported error gives the next diagnostics flush something to send.
        restarted.errors.report("Не удалось сохранить настройки приложения.")
        // Both clocks move by the same 300 000 ms, five minutes: this variable for the
        // elapsed-time check and the looper below for the scheduled flush.
        clock += 300_000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        // Exactly one batch is added and app_start is not sent again.
        assertEquals(listOf("app_start", "diagnostics_batch"), reported)
    }

    @Test
    fun reportedErrorsWaitInTheDiagnosticJournalUntilFlushedAndAppLinksReachAnalytics() {
        // Names paired with attributes, so the batch count and the link's action and screen can be
        // checked.
        val reported = mutableListOf<Pair<String, Map<String, Any>>>()
        var clock = 0L
        // The journal file both analytics instances share, as one process and the next would.
        val file = File(app.noBackupFilesDir, "diagnostics/queue-v1.json")
        // Each call builds a fresh AppAnalytics over the same journal file and clock, enables it
        // and installs it as AppTelemetry's target; the last one installed receives what the app
        // reports.
        fun install() = AppAnalytics(recorder { name, attributes -> reported += name to attributes }, allowedInBuild = true, monotonicMillis = { clock }).apply {
            // The last argument runs each block it is given at once, so the journal is written
            // before report returns and can be read on the next line.
            configureDiagnostics(FileDiagnosticJournal(file), "0.1.3(44)") { it() }
            setEnabled(true)
            AppTelemetry.install(this)
        }
        install()
        app.errors.report("Не удалось сохранить закладку Библии.", IOException("disk full"))
        // The error is saved as one pending entry but not sent: the driver has received nothing
        // yet.
        assertEquals(1, JSONObject(file.readText()).getJSONArray("pending").length())
        assertTrue(reported.isEmpty())
        // The next process finds the error in the journal and sends it with its five-minute flush.
        val next = install()
        // 300 000 ms on the analytics clock is the five minutes the flush waits for; the flush is
        // then called directly.
        clock += 300_000
        next.flushDiagnostics()
        // single() also checks that exactly one event went out; its count is the one journaled
        // error.
        assertEquals("diagnostics_batch" to 1, reported.single().let { it.first to it.second["count"] })
        val journal = JSONObject(file.readText())
        // The flush moves the entry from pending to seen: zero pending, one seen.
        assertEquals(0 to 1, journal.getJSONArray("pending").length() to journal.getJSONArray("seen").length())
        // A site link the app does not open itself is reported as it goes to the browser.
        TestBackend.bindPlaybackService()
        // setClass makes the VIEW intent explicit, so it reaches MainActivity with the link as its
        // data.
        val link = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://dorvolia.ru/contacts")).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            // Only the app_link_open event is picked out, since the list already holds the batch;
            // single fails if it was sent twice or not at all.
            val open = reported.single { it.first == "app_link_open" }.second
            assertEquals("browser" to "other", open["action"] to open["screen"])
        }
    }

    /**
     * A driver that ignores activation and sending toggles and passes every report to the given
     * function.
     */
    private fun recorder(report: (String, Map<String, Any>) -> Unit) = object : AnalyticsDriver {
        override fun activate() = Unit
        override fun setSendingEnabled(enabled: Boolean) = Unit
        override fun report(name: String, attributes: Map<String, Any>) = report(name, attributes)
    }

    /**
     * Walks every compose root, the activity's and any dialog's, in the unmerged tree, collecting
     * Text values.
     */
    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        // runCatching returns an empty list while no compose hierarchy exists yet, so polling
        // loops keep waiting instead of failing.
        runCatching { compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk) }
        return out.filter { it.isNotBlank() }
    }

    /** Runs [block] off the main thread while the main looper keeps turning (the app's scope runs there). */
    private fun <T> awaitOffMain(block: suspend () -> T): T {
        // async on Dispatchers.Default keeps block off the main thread, while the loop turns the
        // main looper so work posted there can finish.
        val job = CoroutineScope(Dispatchers.Default).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The job is already complete; runBlocking only returns its value or rethrows its
        // exception.
        return runBlocking { job.await() }
    }
}
