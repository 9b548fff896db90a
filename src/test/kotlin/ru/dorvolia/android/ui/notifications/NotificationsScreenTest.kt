/*
 * Exercises the notification history and the push switch against the app's real notifications
 * repository. The history tests check that the screen and NotificationsViewModel fetch older pages
 * until the server reports none left, and that opening a message marks it and starts a view of its
 * link. The switch tests compose rememberNotificationPermission with a bare Switch. Enabled is the
 * stored choice shown only while the system allows notifications, and the system permission is
 * requested only when the system blocks them. waitFor and io poll from the test thread while
 * idling the main looper, as the app's work runs there.
 */
package ru.dorvolia.android.ui.notifications

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.app.NotificationManager
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.Switch
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.ui.theme.DorvoliaTheme

@RunWith(AppTestRunner::class)
class NotificationsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The manifest declares no ComponentActivity for the compose rule to start, so it is declared here. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // Registration runs when the chain is applied, before any statement is evaluated, so it
        // precedes the compose rule's launch.
        base
    }.around(compose)

    /** The host's part: Robolectric runs no androidx.startup provider, so WorkManager is started here. */
    @Before
    fun startWorkManager() = TestBackend.startWorkManager()

    private fun waitFor(what: () -> Boolean) {
        // Polls for at most 15 seconds, throwing IllegalStateException with "timed out" when time
        // runs out.
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun <T> io(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor { result.isCompleted }
        // The job is already finished here; await returns its value or rethrows its exception.
        return runBlocking { result.await() }
    }

    /** A browser on the device, for links the app hands out (Robolectric has none). */
    private fun installBrowser() {
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browser" } }
        // Registers a browser activity as the resolver for this browsable VIEW intent, so starting
        // a link from the screen has an activity to go to.
        shadowOf(app.packageManager).addResolveInfoForIntent(probe, browser)
    }

    @Test
    fun historyListsServerMessagesAndLoadsTheNextPage() {
        installBrowser()
        compose.setContent { DorvoliaTheme { NotificationsScreen(onBackAction = {}) } }
        // The newest message's title appearing means the first page has loaded.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Новый выпуск «Жизни Предания»").fetchSemanticsNodes().isNotEmpty() }
        // The stand-in pages by three; the screen asks for the older page on its own.
        compose.waitUntil(20_000) { io { app.notifications.dao.get(1) } != null }
        compose.onNodeWithText("Новый выпуск «Жизни Предания»").performClick()
        // The !! fails the test if message 6 was never stored. openedPending marks the open as
        // recorded locally.
        compose.waitUntil(10_000) { io { app.notifications.dao.get(6) }!!.openedPending }
        // The tap starts an activity with the message's link as its data.
        assertEquals("https://portal.example/work/6", shadowOf(compose.activity).nextStartedActivity?.dataString)
    }

    @Test
    fun viewModelPagesUntilTheServerHasNoMore() {
        val model = NotificationsViewModel(app.notifications)
        // The model loads its first page when created, so the test waits for busy to clear before
        // reading.
        waitFor { !model.state.value.busy }
        // After the first page, next is the cursor 4 for the older page.
        assertEquals(4L, model.state.value.next)
        model.loadMore()
        waitFor { !model.state.value.busy }
        assertNull(model.state.value.failure)
        // No failure and a null next mean the second page was the last one.
        assertNull(model.state.value.next)
        // All six ids being stored shows both pages reached the database.
        assertEquals(6, (1L..6L).count { id -> io { app.notifications.dao.get(id) } != null })
    }

    @Test
    fun switchingOnWithoutSystemPermissionAsksForItOnce() {
        // Makes the system report notifications as blocked before the switch is composed.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        compose.setContent {
            val ui = rememberNotificationPermission(app.notifications)
            Switch(ui.enabled, ui.changeEnabled, Modifier.testTag("push"))
        }
        // The switch starts off because the system blocks notifications; the click should ask for
        // permission.
        compose.onNodeWithTag("push").assertIsOff().performClick()
        waitFor { shadowOf(compose.activity).lastRequestedPermission != null }
        // permissionRequested is recorded so the request is not shown again, while the stored
        // choice still turns on.
        assertTrue(app.notifications.settings.state.value.permissionRequested)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.single())
        assertTrue(app.notifications.settings.state.value.enabled)
        // The system still blocks notifications, so the switch stays off.
        compose.onNodeWithTag("push").assertIsOff()
        // systemPermission reflects the system setting, which still blocks notifications.
        assertFalse(app.notifications.systemPermission.value)
    }

    @Test
    fun switchFollowsTheChoiceWhileTheSystemAllows() {
        compose.setContent {
            val ui = rememberNotificationPermission(app.notifications)
            Switch(ui.enabled, ui.changeEnabled, Modifier.testTag("push"))
        }
        // With the system allowing and no stored choice, pushes start switched on.
        waitFor { app.notifications.settings.state.value.enabled }
        // Robolectric's notification manager allows notifications by default here, so the switch
        // shows the stored choice.
        compose.onNodeWithTag("push").assertIsOn().performClick()
        waitFor { !app.notifications.settings.state.value.enabled }
        compose.onNodeWithTag("push").assertIsOff()
        // enabledConfigured tells an explicit off apart from no stored choice, which would
        // otherwise default to on.
        assertTrue(app.notifications.settings.state.value.enabledConfigured)
    }
}
