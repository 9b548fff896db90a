/*
 * Checks the history store through the application, with every entry under the owner key "guest".
 * rememberHistory is not awaited, so the first test polls with waitFor until the entry appears.
 * The other tests call record and list directly inside io and read the result at once. The store
 * must skip section entries, links to a foreign host, and an older visit to an item it already
 * holds.
 */
package ru.dorvolia.android.data.history

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.testing.waitFor

/** Visited content is recorded through the app and listed for the owner. */
@RunWith(AppTestRunner::class)
class HistoryStoreTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Test
    fun rememberedWorkIsListed() {
        app.rememberHistory(HistoryEntry(HistoryKind.WORK, "15", "Житие", workId = 15))
        // Both the id and the title are matched, so a stale entry with the same id does not
        // satisfy the wait.
        waitFor { app.historyStore.list("guest").any { it.id == "15" && it.title == "Житие" } }
    }

    @Test
    fun sectionsAndForeignLinksAreNotHistory() {
        io { app.historyStore.record("guest", HistoryEntry.section("media", "Медиа")) }
        // The two article entries differ only in their host, and only the entry on the app's own
        // host is listed.
        io { app.historyStore.record("guest", HistoryEntry(HistoryKind.ARTICLE, "https://evil.example/article/x", "Чужая")) }
        io { app.historyStore.record("guest", HistoryEntry(HistoryKind.ARTICLE, "https://dorvolia.ru/article/x", "Своя")) }
        // The section entry recorded first is missing from the list as well.
        assertEquals(listOf("Своя"), io { app.historyStore.list("guest") }.map { it.title })
    }

    @Test
    fun anOlderVisitNeverReplacesANewerOne() {
        io { app.historyStore.record("guest", HistoryEntry(HistoryKind.WORK, "7", "Новое", visitedAt = 2_000)) }
        // The same kind and id 7 make this an update of the first entry; its visitedAt of 1_000 is
        // below 2_000, so the stored title stays the newer one.
        io { app.historyStore.record("guest", HistoryEntry(HistoryKind.WORK, "7", "Старое", visitedAt = 1_000)) }
        assertEquals(listOf("Новое"), io { app.historyStore.list("guest") }.map { it.title })
    }
}
