/*
 * Follows one push message from receipt to the tray, and from a tap on its notification into
 * MainActivity. The test turns pushes on and flushes the settings, then parses a current push and
 * hands it to the repository, which posts it to the tray. The notification's content intent is
 * launched as the activity. The message must then get a readAt time and the tray must empty. The
 * playback service is bound beforehand and destroyed at the end, and the empty compose rule
 * attaches to whatever compose content the launched activity sets.
 */
package ru.dorvolia.android.ui.notifications

import android.app.NotificationManager
import android.os.Looper
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import ru.dorvolia.android.player.PlaybackService
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.data.notifications.NotificationParser
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend

@RunWith(AppTestRunner::class)
class OpenNotificationTest {
    /**
     * An empty rule starts no activity itself; it finds the compose content of the activity that
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /** TestBackend.bindPlaybackService, keeping the service so its media session is released after the test. */
    private fun bindPlayback(): ServiceController<PlaybackService> {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
        return service
    }

    /**
     * Polls for at most 15 seconds, idling the main looper so the block's posted work can run.
     * await then returns the value or rethrows the block's exception.
     */
    private fun <T> io(block: suspend () -> T): T {
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 15_000
        while (!result.isCompleted) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return runBlocking { result.await() }
    }

    @Test
    fun tappingTheTrayNotificationOpensTheAppAndMarksItOpened() {
        // Started first, because the repository is used right away and Robolectric runs no startup
        // provider.
        TestBackend.startWorkManager()
        val repository = app.notifications
        io {
            repository.settings.enabled(true)
            // flush writes the enabled setting out before the message arrives.
            repository.settings.flush()
        }
        // Sent a minute ago and expiring in an hour, so the message is current. The !! fails the
        // test if the parser rejects the map.
        val message = NotificationParser.fromPush(
            mapOf(
                "message_id" to "5", "title" to "Маше нужна помощь", "body" to "До цели осталось меньше трети суммы.",
                "url" to "https://portal.example/fond/blago/1/", "category" to "fund",
                "sent_at" to Instant.now().minusSeconds(60).toString(), "expires_at" to Instant.now().plusSeconds(3_600).toString(),
            ),
        )!!
        io { repository.receive(message) }
        val tray = shadowOf(app.getSystemService(NotificationManager::class.java))
        // single() asserts receive posted exactly one notification. savedIntent is the Intent
        // wrapped in its PendingIntent, which is launched below as a real tap would.
        val tap = shadowOf(tray.allNotifications.single().contentIntent).savedIntent
        // Bound before MainActivity launches.
        val playback = bindPlayback()
        ActivityScenario.launch<MainActivity>(tap).use {
            // Moves the compose clock four seconds ahead, so timed effects in the activity's
            // content run without real waiting.
            compose.mainClock.advanceTimeBy(4_000)
            // The !! fails if message 5 was never stored. A non-null readAt means opening the app
            // marked it as read.
            compose.waitUntil(20_000) { io { repository.dao.get(5) }!!.readAt != null }
            // Opening the message also removed its notification from the tray.
            assertTrue(tray.allNotifications.isEmpty())
        }
        // Destroyed only after the scenario is closed, releasing the service's media session.
        playback.destroy()
    }
}
