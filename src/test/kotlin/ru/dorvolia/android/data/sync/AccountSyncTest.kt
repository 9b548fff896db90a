package ru.dorvolia.android.data.sync

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.sync.PositionSyncApi
import ru.dorvolia.android.testing.AppTestRunner

/** Account state synchronisation against the stand-in's /profile/api/localstorage (S1–S3). */
@RunWith(AppTestRunner::class)
class AccountSyncTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Test
    fun playerStateIsPutAndReadBack() {
        signIn("demo@example.com", "demo12345")
        val track = PlaybackTrack("a1", 501, "audio", "Глава 1", "https://cdn.example/a1.mp3", "77", "Книга", null, null, 600)
        val at = System.currentTimeMillis()
        io { app.accountState.recordQueue("user:u1", PlaybackQueue("q", "Книга", listOf(track), 0), at, 42) }
        app.positionSync.requestSoon()
        val token = app.auth.tokenForAuthorizedRequest()!!
        waitFor {
            val pulled = PositionSyncApi().pull(token) as? PositionSyncApi.Result.Snapshot
            val audio = pulled?.account?.find { it.key == "dorvolia_player_audio" }?.body
            audio != null && JSONObject(audio).optLong("updatedAt") == at
        }
        val audio = (io { PositionSyncApi().pull(token) } as PositionSyncApi.Result.Snapshot)
            .account.first { it.key == "dorvolia_player_audio" }
        assertEquals(42, JSONObject(audio.body).getInt("currentTime"))
        // Acknowledged once the server holds it: nothing is left dirty.
        waitFor { app.accountState.dirty("user:u1").isEmpty() }
    }

    @Test
    fun guestHistoryIsClaimedOnSignIn() {
        val entry = HistoryEntry(HistoryKind.WORK, "9001", "Гостевая запись", workId = 9001)
        io { app.historyStore.record("guest", entry) }
        signIn("test@example.com", "test12345")
        waitFor { app.historyStore.list("user:u2").any { it.id == "9001" } }
        assertTrue(io { app.historyStore.list("guest") }.isEmpty())
    }

    @Test
    fun savedItemsReachTheServerUnderTheirSourcePrefix() {
        signIn("demo@example.com", "demo12345")
        io { app.historyStore.record("user:u1", HistoryEntry(HistoryKind.WORK, "4242", "Синхронная запись", workId = 4242)) }
        app.positionSync.requestSoon()
        val token = app.auth.tokenForAuthorizedRequest()!!
        waitFor {
            val pulled = PositionSyncApi().pull(token) as? PositionSyncApi.Result.Snapshot
            pulled?.account.orEmpty().any { it.key == "dorvolia_saved_items" && it.id == "history:WORK:4242" }
        }
    }

    private fun signIn(email: String, password: String) {
        io { app.auth.login(email, password) }
        assertTrue(app.auth.state.value.error.toString(), app.auth.state.value.authenticated)
    }
}

/** Runs [block] off the main thread while the main looper (where the app's scopes run) keeps turning. */
private fun <T> io(timeoutMs: Long = 20_000, block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    return runBlocking { job.await() }
}

private fun waitFor(timeoutMs: Long = 20_000, condition: suspend () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!io(block = condition)) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}
