/*
 * Signs into the app against the test backend and checks that local account state is pushed into
 * the server's account snapshot: the player queue, history, shelves, notes, reading positions and
 * PDF positions. It also checks that state pushed by another device is pulled in, with the newer
 * side kept for each item. Each test writes through the app's stores, asks positionSync for a run,
 * then polls PositionSyncApi.pull or the stores with waitFor. Guest data written before signIn is
 * expected to move to the signed-in owner, user:u1 or user:u2.
 */
package ru.dorvolia.android.data.sync

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.auth.AuthApi
import ru.dorvolia.android.data.content.ArticlePosition
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.library.LibrarySyncState
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.ReaderProgress
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPosition
import ru.dorvolia.android.data.reading.pdf.PdfRecord
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.sync.PositionSyncApi
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.io
import ru.dorvolia.android.testing.waitFor

/** Account state synchronisation against the stand-in's /profile/api/localstorage. */
@RunWith(AppTestRunner::class)
class AccountSyncTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Test
    fun playerStateIsPutAndReadBack() {
        signIn("demo@example.com", "demo12345")
        val track = PlaybackTrack("a1", 501, "audio", "Глава 1", "https://cdn.example/a1.mp3", "77", "Книга", null, null, 600)
        val at = System.currentTimeMillis()
        // Records a queue for user:u1 at time at with position 42. The pulled
        // dorvolia_player_audio body is matched by that updatedAt and must carry currentTime 42.
        io { app.accountState.recordQueue("user:u1", PlaybackQueue("q", "Книга", listOf(track), 0), at, 42) }
        // Triggers a sync run so the recorded queue is pushed.
        app.positionSync.requestSoon()
        val token = app.auth.tokenForAuthorizedRequest()!!
        // Polls the server until the pushed body's updatedAt equals at, so a body left on the
        // server by an earlier write can't pass.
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
        // Signing in claims guest data: the entry recorded under guest must appear under user:u2
        // and leave the guest list empty.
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
            // Saved items share one server key and are told apart by an id with a kind prefix,
            // here history:WORK: plus the work id.
            pulled?.account.orEmpty().any { it.key == "dorvolia_saved_items" && it.id == "history:WORK:4242" }
        }
    }

    @Test
    fun anotherDevicesStateIsPulledAndTheNewerSideWins() {
        val owner = "user:u1"
        val at = System.currentTimeMillis()
        // Both devices changed history 5101 and 5102; here 5101 is newer, there 5102 is.
        io {
            app.historyStore.record(owner, HistoryEntry(HistoryKind.WORK, "5101", "Здесь новее", workId = 5101, visitedAt = at))
            app.historyStore.record(owner, HistoryEntry(HistoryKind.WORK, "5102", "Здесь старее", workId = 5102, visitedAt = at - 60_000))
        }
        // A second login to the same account gives its own token, so this push acts as another
        // device writing before this app signs in.
        val other = (io { AuthApi().login("demo@example.com", "demo12345") } as ApiResult.Success).value.accessToken
        // Builds the account entry another device would push for history entry id, with both the
        // entry's visitedAt and the value's time set to time.
        fun saved(id: String, title: String, time: Long) = SavedValue("history:WORK:$id",
            savedJson(HistoryEntry(HistoryKind.WORK, id, title, workId = id.toLong(), visitedAt = time)).toString(), time).account()
        // Pushes book progress 702, favourite work 802, the two history entries with ages opposite
        // to the local ones, and PDF progress for 604 on page 6.
        val pushed = io {
            PositionSyncApi().push(other, emptyMap(), mapOf(702L to progress(702, at)),
                LibrarySyncState(mapOf(LibraryShelf.FAVORITE_WORKS to listOf(LibraryItem(LibraryShelf.FAVORITE_WORKS, "802", "С другого устройства", addedAt = at)))),
                listOf(saved("5101", "Там старее", at - 60_000), saved("5102", "Там новее", at),
                    AccountValue(pdfProgressKey, "604", PdfRecord(604, PdfPosition(page = 6, savedAt = at), PdfOptions(), 12).syncJson().toString(), at)))
        }
        assertEquals(PositionSyncApi.Result.Uploaded, pushed)
        // Signing in pulls this snapshot and merges it into the local stores.
        signIn("demo@example.com", "demo12345")
        // Passes only once every pulled kind has landed. History 5102 takes the remote title
        // because the remote time (at) beats the local one (at - 60 000). The book, shelf and PDF
        // entries are new locally.
        waitFor {
            app.historyStore.list(owner).any { it.id == "5102" && it.title == "Там новее" } &&
                app.readerStore.positions.load(owner, 702)?.updatedAt == at &&
                app.libraryStore.contains(owner, LibraryShelf.FAVORITE_WORKS, "802") &&
                app.pdfPositions.load(604, owner)?.position?.page == 6
        }
        // For 5101 the local entry is newer (at against at - 60 000), so its title survives the
        // pull.
        assertEquals("Здесь новее", io { app.historyStore.list(owner) }.first { it.id == "5101" }.title)
        // The newer local entry then replaces the other device's on the server.
        waitFor { server()?.account.orEmpty().any { it.id == "history:WORK:5101" && it.updatedAt == at } }
    }

    @Test
    fun everyLocalStoreReachesTheServer() {
        signIn("demo@example.com", "demo12345")
        val owner = "user:u1"
        val at = System.currentTimeMillis()
        // A 64-character hex digest. The personal book id is the negated base-16 value of its
        // first 15 characters, which fits in a Long because 15 hex digits are 60 bits.
        val digest = "ab".repeat(32)
        val personal = -digest.take(15).toLong(16)
        val note = annotation(501, at)
        io {
            assertTrue(app.readerAnnotations.add(note, owner))
            app.pdfPositions.toggleBookmark(601, PdfPosition(page = 4), owner = owner)
            // The URL ends in a slash here, but its saved-item id below has none.
            app.articlePositions.save("https://dorvolia.ru/blog/77/", ArticlePosition(3, 10, at, 0.5f), owner)
            app.bibleStore.savePlanStart(owner, "plan-1", "2025-01-01")
            // Saved as personal-book progress whose version names the digest.
            assertTrue(app.personalBooks.saveProgress(progress(personal, at, "local-fb2:$digest"), false, owner))
            app.readerStore.positions.save(owner, progress(701, at))
            app.libraryStore.toggle(owner, LibraryItem(LibraryShelf.FAVORITE_WORKS, "801", "Избранное"))
        }
        // The positive PDF id is expected under dorvolia_pdf_progress, while -602 is expected
        // among the saved items as personal_pdf_position.
        app.savePdfPosition(PdfRecord(602, PdfPosition(page = 7, savedAt = at), PdfOptions(), 20, owner))
        app.savePdfPosition(PdfRecord(-602, PdfPosition(page = 2, savedAt = at), PdfOptions(), 9, owner))
        app.positionSync.requestSoon()
        // Bible bookmarks and the Bible position are left out: BibleLocation.fromUrl rests on
        // blanked literals, so their stores accept no location.
        val saved = listOf("annotation:${note.identity}", "pdf_bookmark:601:4", "article_position:https://dorvolia.ru/blog/77",
            "bible_plan:plan-1", "personal_position:$personal", "personal_pdf_position:-602")
        waitFor {
            val server = server() ?: return@waitFor false
            // Saved items and PDF progress only need a stamp no older than at. Book 701 must carry
            // exactly at, the time passed to progress.
            saved.all { id -> server.account.any { it.key == "dorvolia_saved_items" && it.id == id && it.updatedAt >= at } } &&
                server.account.any { it.key == "dorvolia_pdf_progress" && it.id == "602" && it.updatedAt >= at } &&
                server.books[701]?.updatedAt == at && server.library.item(LibraryShelf.FAVORITE_WORKS, "801") != null
        }
    }

    @Test
    fun guestShelvesNotesAndPositionsAreClaimedOnSignIn() {
        val at = System.currentTimeMillis()
        val note = annotation(502, at)
        io {
            app.libraryStore.toggle("guest", LibraryItem(LibraryShelf.LATER_WORKS, "803", "Гостевая полка"))
            app.readerAnnotations.add(note, "guest")
            app.readerStore.positions.save("guest", progress(703, at))
            // Built without an owner argument, yet expected under user:u2 after signIn like the
            // other guest data.
            app.pdfPositions.save(PdfRecord(603, PdfPosition(page = 5, savedAt = at), PdfOptions(), 10))
        }
        signIn("test@example.com", "test12345")
        val owner = "user:u2"
        waitFor {
            // Waits until all four kinds reach user:u2, then checks that guest keeps none of them.
            app.libraryStore.contains(owner, LibraryShelf.LATER_WORKS, "803") && app.readerAnnotations.get(note.id, owner) != null &&
                app.readerStore.positions.load(owner, 703) != null && app.pdfPositions.load(603, owner)?.position?.page == 5
        }
        io {
            assertTrue(app.libraryStore.list("guest", LibraryShelf.LATER_WORKS).isEmpty())
            assertEquals(null, app.readerAnnotations.get(note.id, "guest"))
            assertEquals(null, app.readerStore.positions.load("guest", 703))
        }
    }

    /**
     * The current server snapshot for the signed-in account, or null when the pull returns
     * anything other than a snapshot.
     */
    private suspend fun server() =
        PositionSyncApi().pull(app.auth.tokenForAuthorizedRequest()!!) as? PositionSyncApi.Result.Snapshot

    private fun progress(bookId: Long, at: Long, version: String = "v1") =
        ReaderProgress(bookId, version, "ch1", 0, 3, 0.5f, 0, 0f, "", at)

    /**
     * A bookmark annotation with id n plus the book id, holding progress(bookId, at).
     */
    private fun annotation(bookId: Long, at: Long) = ReaderAnnotation("n$bookId", ReaderAnnotationKind.BOOKMARK, bookId, 1,
        "Книга", null, "Глава", progress(bookId, at), "Закладка", at)

    private fun signIn(email: String, password: String) {
        io { app.auth.login(email, password) }
        // Fails with the auth state's error text when login did not leave the app authenticated.
        assertTrue(app.auth.state.value.error.toString(), app.auth.state.value.authenticated)
    }
}
