/*
 * Drives the notifications repository through the application under Robolectric. Pushes are built
 * from maps of the kind the messaging service delivers, passed to receive, and then checked in the
 * shadow notification tray and in the dao. Suspend calls run on Dispatchers.IO while the test
 * thread turns the main looper, since work posted to the main thread runs only when it is idled.
 * WorkManager is started before each test, and the tests that rely on its queued syncs with the
 * test backend poll with waitFor. The enabled setting is flushed before pushes arrive, because
 * whether receive shows a push depends on it.
 */
package ru.dorvolia.android.data.notifications

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend

@RunWith(AppTestRunner::class)
class NotificationsRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Both are getters, so each use reads the current application's repository and notification
     * shadow.
     */
    private val repository get() = app.notifications
    private val tray get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The host's part: Robolectric runs no androidx.startup provider, so WorkManager is started here. */
    @Before
    fun startWorkManager() = TestBackend.startWorkManager()

    private fun waitFor(what: () -> Boolean) {
        // The wait lasts 15 seconds in all, checked every 20 ms with the main looper idled each
        // round; on timeout, check throws an IllegalStateException with the message "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs suspend app code off the main thread while the main looper keeps turning. */
    private fun <T> io(block: suspend () -> T): T {
        // A new scope is made per call. If the block hangs, waitFor throws after its limit while
        // the coroutine keeps running.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor { result.isCompleted }
        // The job has already completed, so runBlocking only unwraps the value or rethrows the
        // block's exception.
        return runBlocking { result.await() }
    }

    /**
     * sent_at a minute ago and expires_at a day ahead keep the message current, and the !! fails
     * the test at once if fromPush rejects the map.
     */
    private fun push(id: Long, category: String = "media") = NotificationParser.fromPush(
        mapOf(
            "message_id" to "$id", "title" to "Новый выпуск", "body" to "Уже в медиатеке.",
            "url" to "https://portal.example/work/6", "category" to category,
            "sent_at" to Instant.now().minusSeconds(60).toString(),
            "expires_at" to Instant.now().plusSeconds(86_400).toString(),
        ),
    )!!

    /**
     * flush is awaited so the switch is written before any push is received.
     */
    private fun enablePush() = io {
        repository.settings.enabled(true)
        repository.settings.flush()
    }

    @Test
    fun pushRegistrationRegistersTheInstallationWithTheServer() {
        enablePush()
        // Firebase's part: it hands the app's messaging service the installation id, off the main thread.
        val messaging = Robolectric.buildService(EditorialMessagingService::class.java).create().get()
        // onRegistered runs inside io, off the main thread.
        io { messaging.onRegistered("fid_registered_0123456") }
        // WorkManager runs the sync that registration queued; then the stand-in knows the installation.
        waitFor { io { NotificationsApi().messages(repository.settings.identity(), null) } is ApiResult.Success }
        val identity = io { repository.settings.identity() }
        // Registration must leave the identity enabled, with a non-blank secret and the fid that
        // was handed in.
        assertTrue(identity.enabled && identity.secret.isNotBlank() && identity.fid == "fid_registered_0123456")
        // The stand-in answers 404 for an installation it does not know and 401 for a wrong key.
        assertTrue(io { NotificationsApi().messages(identity, null) } is ApiResult.Success)
        // The same installation with a wrong secret is rejected with status 401.
        assertEquals(401, (io { NotificationsApi().messages(identity.copy(secret = "x"), null) } as ApiResult.Failure).statusCode)
    }

    @Test
    fun editorialPushIsStoredAndShownOnce() {
        enablePush()
        val message = push(6)
        io { repository.receive(message) }
        // The same message arrives twice, yet it must be notified only once, so the tray holds a
        // single notification.
        io { repository.receive(message) }
        val shown = tray.allNotifications
        assertEquals(1, shown.size)
        // The category media leads to the channel editorial_media.
        assertEquals("editorial_media", shown.single().channelId)
        val stored = io { repository.dao.get(6) }!!
        assertEquals("Новый выпуск", stored.title)
        // notified records that the message was shown, and receivedAt must be set when it is
        // stored.
        assertTrue(stored.notified)
        assertNotNull(stored.receivedAt)
    }

    @Test
    fun pushIsStoredButNotShownWhenSwitchedOffOrExpired() {
        io {
            repository.settings.enabled(false)
            repository.settings.flush()
        }
        // While push is switched off, the fund message is stored but not shown.
        io { repository.receive(push(5, "fund")) }
        enablePush()
        // expiresAt lies a millisecond in the past, so this message is stored but not shown even
        // with push switched on.
        io { repository.receive(push(4).copy(expiresAt = System.currentTimeMillis() - 1)) }
        assertTrue(tray.allNotifications.isEmpty())
        assertNotNull(io { repository.dao.get(5) })
        assertNotNull(io { repository.dao.get(4) })
    }

    @Test
    fun openingANotificationTargetsItsLinkAndMarksItOpened() {
        enablePush()
        io { repository.receive(push(3)) }
        // savedIntent is the Intent held inside the notification's PendingIntent, as kept by
        // Robolectric's shadow.
        val tap = shadowOf(tray.allNotifications.single().contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals("https://portal.example/work/6", tap.dataString)
        assertEquals(3L, tap.getLongExtra(EditorialNotifications.MESSAGE_ID, 0))
        // opened returns a Job; joining it waits until the notification is removed and the opening
        // is stored as pending.
        io { repository.opened(3).join() }
        assertTrue(tray.allNotifications.isEmpty())
        assertTrue(io { repository.dao.get(3) }!!.openedPending)
        // The sync that the opening queued reports it to the server, which clears the pending mark.
        waitFor { io { repository.dao.get(3) }!!.openedPending == false }
        // After the report, receipts(20) must return nothing.
        assertNull(io { repository.dao.receipts(20) }.firstOrNull())
    }

    @Test
    fun anOpeningFromTheListBeforeItsPushArrivesIsKept() {
        val message = push(7)
        // The synced list stores the message before its push arrives, and the user opens it there.
        io { repository.dao.save(message) }
        io { repository.opened(7).join() }
        io { repository.receive(message) }
        assertNotNull(io { repository.dao.get(7) }!!.readAt)
    }
}
