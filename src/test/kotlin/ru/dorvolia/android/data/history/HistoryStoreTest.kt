package ru.dorvolia.android.data.history

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner

/** T1: visited content is recorded through the app and listed for the owner. */
@RunWith(AppTestRunner::class)
class HistoryStoreTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Test
    fun rememberedWorkIsListed() {
        app.rememberHistory(HistoryEntry(HistoryKind.WORK, "15", "Житие", workId = 15))
        waitFor { app.historyStore.list("guest").any { it.id == "15" && it.title == "Житие" } }
    }

    @Test
    fun sectionsAndForeignLinksAreNotHistory() {
        io { app.historyStore.record("guest", HistoryEntry.section("media", "Медиа")) }
        io { app.historyStore.record("guest", HistoryEntry(HistoryKind.ARTICLE, "https://evil.example/article/x", "Чужая")) }
        io { app.historyStore.record("guest", HistoryEntry(HistoryKind.ARTICLE, "https://dorvolia.ru/article/x", "Своя")) }
        assertEquals(listOf("Своя"), io { app.historyStore.list("guest") }.map { it.title })
    }

    @Test
    fun anOlderVisitNeverReplacesANewerOne() {
        io { app.historyStore.record("guest", HistoryEntry(HistoryKind.WORK, "7", "Новое", visitedAt = 2_000)) }
        io { app.historyStore.record("guest", HistoryEntry(HistoryKind.WORK, "7", "Старое", visitedAt = 1_000)) }
        assertEquals(listOf("Новое"), io { app.historyStore.list("guest") }.map { it.title })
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
