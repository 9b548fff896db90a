/*
 * Drives the whole application under Robolectric through Mine's jobs. It fills shelves through the
 * library and history stores and makes playback history by playing queues on the real player. It
 * also writes collections to a content URI and reads them back, runs the legacy database import in
 * a newly created application object, and saves a public book to Downloads. Screen tests run
 * inside withCompose, which puts a new empty compose rule into the shared compose field; openMine
 * then launches MainActivity and walks to the Mine tab. Background work is awaited by until, which
 * polls while idling the main looper, or by the rule's waitUntil. A PlaybackService controller
 * created by bindPlayer is kept in player and destroyed after each test.
 */
package ru.dorvolia.android.ui.library

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.library.CollectionsTransfer
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.library.MineRail
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.offline.publicBookFilename
import ru.dorvolia.android.data.update.AppUpdateRepository
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackService
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend

/**
 * Mine's other shelves, playback history, collections export/import, the legacy app's library at
 * first start, Mine's shortcuts, a book saved to Downloads, the own books rail.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MineJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Set by bindPlayer and destroyed by releasePlayer; null means no service was created in this
     * test.
     */
    private var player: ServiceController<PlaybackService>? = null
    /**
     * Assigned only by withCompose, so openMine, tab and await may run only inside a withCompose
     * block.
     */
    private lateinit var compose: ComposeTestRule

    /** Runs [block] under a compose rule of its own, so the other tests' start-up is not idled on before they begin. */
    private fun withCompose(block: () -> Unit) {
        // A fresh rule on every call, so compose always points at the rule of the block now
        // running.
        compose = createEmptyComposeRule()
        // Applying the rule to a statement that wraps block, then evaluating it, runs block with
        // the rule's setup and teardown around it, as JUnit does for a @Rule field.
        compose.apply(object : Statement() { override fun evaluate() = block() }, Description.EMPTY).evaluate()
    }

    /** The host's part of binding the media session service (after the app's start-up work); released after the test. */
    private fun bindPlayer() {
        // openMine and play can both run in one test; the early return keeps a single service and
        // a single controller per test.
        if (player != null) return
        // The intent carries the media session service's interface action and is used both to
        // create the service and to call onBind, so both see the same intent.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        val service = Robolectric.buildService(PlaybackService::class.java, intent).create().also { player = it }
        // Robolectric does not bind services by itself; registering the binder returned by onBind
        // makes the app's bindService to PlaybackService receive it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
    }

    /**
     * Runs after every test; the safe call skips tests that never created the service.
     */
    @After fun releasePlayer() { player?.destroy() }

    /** MainActivity on the Mine tab (home has no tab bar; its profile button leads to one). */
    private fun openMine(): ActivityScenario<MainActivity> {
        // The service is registered before launch, so the activity's connection to the player
        // finds it.
        bindPlayer()
        // The stand-in offers an optional update whose dialog would cover the screen.
        runBlocking { AppUpdateRepository(app).run { check()?.let { skip(it) } } }
        // The compose clock is moved on 4 s after launch before looking for the profile button,
        // and each wait below allows up to 20 s.
        return ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).also {
            compose.mainClock.advanceTimeBy(4_000)
            await(hasContentDescription("Профиль") and hasClickAction())
            compose.onNode(hasContentDescription("Профиль") and hasClickAction()).performClick()
            tab("Моё")
        }
    }

    private fun tab(label: String) {
        // A tab is matched by its content description together with Role.Tab, so a non-tab node
        // with the same description is never clicked.
        val tab = hasContentDescription(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        // Waits up to 20 s for the tab to exist before clicking it; a timeout throws.
        compose.waitUntil(20_000) { compose.onAllNodes(tab).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(tab).performClick()
        // Waiting for the selected state means the call returns only once the tab switch has taken
        // effect.
        await(tab and isSelected())
    }

    /**
     * Polls the merged tree for up to 20 s until at least one node matches; a timeout throws and
     * fails the test.
     */
    private fun await(matcher: SemanticsMatcher) = compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Each text is awaited in turn as a substring, so every text must show, though not necessarily
     * in the same frame.
     */
    private fun await(vararg texts: String) = texts.forEach { await(hasText(it, substring = true)) }

    /** Plays [queue] on the app's player, moving playback time on until [done] holds. */
    private fun play(queue: PlaybackQueue, done: () -> Boolean) {
        bindPlayer()
        // Null until the launched coroutine finishes; it is written on an IO thread and polled
        // from the test thread.
        var started: Boolean? = null
        // play is launched off the test thread because until below is what turns the main looper
        // that the app's scopes need.
        CoroutineScope(Dispatchers.IO).launch { started = app.playback.play(queue) }
        until { started != null }
        // play reports whether playback started; false fails the test here.
        assertTrue(started!!)
        // Each round moves the main looper's clock on 100 ms, so playback time advances until done
        // holds, for example until a history entry is recorded.
        until { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
    }

    /**
     * Fetches a work page from the test backend; a non-success result makes the cast throw
     * ClassCastException.
     */
    private fun work(id: Long): WorkPage = runBlocking { (WorkApi().get(id) as ApiResult.Success).value }

    /** Turns the main looper (where the app's scopes run) until [condition] holds. */
    private fun until(timeoutMs: Long = 20_000, condition: () -> Boolean) {
        // The deadline is wall-clock time, for example now plus the default 20 000 ms.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // check throws IllegalStateException once the deadline passes, which fails the test.
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            // idle runs the tasks due now on the main looper; the 20 ms sleep then lets background
            // threads move on before the next check.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Turns a callback-style start into a blocking call. start receives a callback that stores the
     * outcome, and until turns the main looper until it is set, so the callback may be delivered
     * on that looper.
     */
    private fun transfer(start: ((CollectionsTransfer.Outcome) -> Unit) -> Unit): CollectionsTransfer.Outcome {
        var outcome: CollectionsTransfer.Outcome? = null
        start { outcome = it }
        until { outcome != null }
        return outcome!!
    }

    /** A personal book shows in the own books rail of Mine; removing it there (confirmed) removes it from the device. */
    @Test
    fun personalBookIsListedAndRemovedFromTheRail() = withCompose {
        // The fb2 bytes are downloaded from the test backend into the cache directory, then
        // imported through a file Uri.
        val file = File(app.cacheDir, "tale.fb2").apply { writeBytes(URL(TestBackend.start() + "/files/book/303.fb2").readBytes()) }
        val book = runBlocking { app.personalBooks.import(Uri.fromFile(file)) }
        openMine().use {
            // The remove button's content description embeds the imported book's title, so it is
            // built from the book the store returned.
            val remove = "Удалить книгу ${book.title} с телефона"
            await(hasContentDescription(remove))
            compose.onNodeWithContentDescription(remove).performClick()
            // Confirms in the dialog that the click opens.
            compose.onNodeWithText("Удалить").performClick()
            // The button vanishing shows that the rail was redrawn without the book.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription(remove).fetchSemanticsNodes().isEmpty() }
            // The store's flow must be empty as well, so the removal reached the device and not
            // only the screen.
            assertTrue(runBlocking { app.personalBooks.books.first() }.isEmpty())
        }
    }

    @Test
    fun collectionsExportedToAFileComeBackOnImport() {
        // Waits for auth to finish initialising before writing under the guest owner.
        until { app.auth.state.value.initialized }
        val owner = "guest"
        runBlocking {
            // toggle adds the favourite here; the same call after export removes it again.
            app.libraryStore.toggle(owner, LibraryItem.work(LibraryShelf.FAVORITE_WORKS, work(1)))
            app.historyStore.record(owner, HistoryEntry.work(work(5)))
        }
        // The document the system picker hands back. Robolectric's own file streams can't close on
        // this JVM (java.io is not opened to them), so the document's bytes are kept here.
        val file = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fdorvolia-collections.json")
        // The export's bytes collect in this buffer, and the input supplier hands out a new stream
        // over a copy of them, so import reads exactly what export wrote.
        val document = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(file, document)
        shadowOf(app.contentResolver).registerInputStreamSupplier(file) { ByteArrayInputStream(document.toByteArray()) }
        // The export is judged by its user-facing message.
        assertEquals("Ленты сохранены в файл.", transfer { app.collectionsTransfer.exportFile(owner, file, it) }.message)
        runBlocking {
            // Toggling the same item again removes it, and the history entry is dropped too, so
            // the import has something to bring back.
            app.libraryStore.toggle(owner, LibraryItem.work(LibraryShelf.FAVORITE_WORKS, work(1)))
            app.historyStore.remove(owner, HistoryKind.WORK, "5")
            assertTrue(app.libraryStore.list(owner, LibraryShelf.FAVORITE_WORKS).isEmpty())
        }
        val imported = transfer { app.collectionsTransfer.importFile(owner, file, it) }
        // imported must be true; the message serves as the failure text.
        assertTrue(imported.message, imported.imported)
        runBlocking {
            // Favourite work 1 is back exactly once, and the history entry for work 5 is found by
            // its title.
            assertEquals(listOf("1"), app.libraryStore.list(owner, LibraryShelf.FAVORITE_WORKS).map { it.id })
            assertTrue(app.historyStore.list(owner).any { it.title == work(5).title })
        }
    }

    @Test
    fun legacyFavouritesFoundAtFirstStartAreImportedOnceWithANotice() {
        // This process's automatic attempt has already looked (and found nothing); the old app's
        // database then stands on a device where the app starts for the first time.
        val attempts = app.getSharedPreferences("legacy_import_attempt", Context.MODE_PRIVATE)
        // Waits until this process's automatic import has completed and is no longer running, so
        // it cannot race with the database written below.
        until { attempts.getBoolean("automatic_completed", false) && !app.legacyImport.inProgress }
        // The database directory may not exist yet, so its parent is created before SQLite opens
        // the file.
        val path = app.getDatabasePath("DorvoliaDB").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(path, null).use { db ->
            db.execSQL("CREATE TABLE FavoriteCompositions (uid INTEGER, title TEXT, lastTimestamp INTEGER, image TEXT)")
            db.execSQL("CREATE TABLE FavoriteAuthors (uid INTEGER, title TEXT, lastTimestamp INTEGER, image TEXT)")
            // Only uid, title and lastTimestamp are filled; image stays null.
            db.insert("FavoriteCompositions", null, ContentValues().apply { put("uid", 3); put("title", "Песнопения Великого поста"); put("lastTimestamp", 1_700_000_000_000) })
            db.insert("FavoriteAuthors", null, ContentValues().apply { put("uid", 2); put("title", "Хор подворья"); put("lastTimestamp", 1_700_000_000_000) })
        }
        // Clearing the attempt preferences makes the next application start look like a first
        // start.
        attempts.edit().clear().commit()
        // A second application object, separate from app, whose onCreate runs the start-up path
        // again against the same files.
        val started = DorvoliaApplication()
        // attachBaseContext is protected in ContextWrapper, so it is called through reflection to
        // give the new object the running app's base context before onCreate.
        ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
            .apply { isAccessible = true }.invoke(started, app.baseContext)
        started.onCreate()
        // Authors appearing on the new object's store shows that the import ran; the works shelf
        // is then checked by title.
        until { runBlocking { started.libraryStore.list("guest", LibraryShelf.FAVORITE_AUTHORS) }.isNotEmpty() }
        assertEquals(listOf("Песнопения Великого поста"), runBlocking { started.libraryStore.list("guest", LibraryShelf.FAVORITE_WORKS) }.map { it.title })
        // The notice is a toast posted after the import, so the latest toast is polled until one
        // exists.
        until { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ваши данные перенесены из старого приложения.", ShadowToast.getTextOfLatestToast())
        // The legacy database file is still present after the import.
        assertTrue(path.isFile)
    }

    @Test
    fun bookSavedToDownloadsIsListedForTheSavedDialog() {
        // Started before enqueuing, because the copy into Downloads is done by a WorkManager
        // worker.
        TestBackend.startWorkManager()
        val store = app.offlineStore
        val page = work(1)
        val book = page.books.first()
        // first throws if work 1's first book has no pdf format.
        val pdf = book.formats.first { it.key == "pdf" }
        // enqueuePublicBook reports whether the download was queued.
        assertTrue(runBlocking { store.enqueuePublicBook(page, book, pdf) })
        // The download service fetches the book; WorkManager's PublicBookExportWorker copies it.
        until { runBlocking { store.publicDownloads.first() }.isNotEmpty() }
        // single fails unless exactly one public download is listed.
        val saved = runBlocking { store.publicDownloads.first() }.single()
        // Robolectric's MediaStore numbers its first download 1.
        assertEquals(publicBookFilename(book.title, "pdf") to "content://media/external/downloads/1", saved.filename to saved.uri)
        // The bytes behind the saved uri must equal the pdf read straight from its url.
        assertEquals(URL(pdf.url).readBytes().toList(), app.contentResolver.openInputStream(Uri.parse(saved.uri))!!.use { it.readBytes() }.toList())
    }

    @Test
    fun fileAuthorCampaignAndArticleShowOnTheirShelvesOpenAndLeaveThem() = withCompose {
        val page = work(1)
        // The non-null assertion and first require work 1 to have audio with at least one track.
        val track = page.audio!!.tracks.first()
        runBlocking {
            // Shaped as the player, the author page, the campaign page and an article card save them.
            app.libraryStore.toggle("guest", LibraryItem(LibraryShelf.FAVORITE_FILES, "audio_${track.fileId}", track.title, page.title, page.cover, page.id, "audio"))
            app.libraryStore.toggle("guest", LibraryItem(LibraryShelf.FAVORITE_AUTHORS, "2", "Хор подворья", "Автор медиатеки"))
            app.libraryStore.toggle("guest", LibraryItem(LibraryShelf.LATER_CAMPAIGNS, "1", "Маше нужна операция на сердце", "Маша, 7 лет", kind = "campaign"))
            app.libraryStore.toggle("guest", LibraryItem(LibraryShelf.FAVORITE_ARTICLES, "blog:8", "Полдень: короткая заметка", "Сергей Орлов", kind = "blog", sourceUrl = "/blog/zametki-2/"))
        }
        openMine().use {
            await(MineRail.FAVORITE_FILES.title, track.title, MineRail.FAVORITE_AUTHORS.title, "Хор подворья")
            await(MineRail.LATER_CAMPAIGNS.title, MineRail.FAVORITE_ARTICLES.title, "Полдень: короткая заметка")
            // The file's card is on the first rail, so its remove button comes first.
            compose.onAllNodes(hasContentDescription("Убрать")).onFirst().performClick()
            // No confirmation is clicked for this card, so the wait on the store shows the removal
            // happens directly.
            until { runBlocking { app.libraryStore.list("guest", LibraryShelf.FAVORITE_FILES) }.isEmpty() }
            // Opening the campaign card is checked by text from the campaign page.
            compose.onNode(hasText("Маше нужна операция на сердце")).performClick()
            await("Ежемесячная поддержка")
        }
        // Four items were saved and one was removed; opening the campaign leaves the rest in
        // place, so three remain across all shelves.
        assertEquals(3, runBlocking { LibraryShelf.entries.sumOf { app.libraryStore.list("guest", it).size } })
    }

    @Test
    fun listenedAndWatchedHistoryFromThePlayerShowsAndIsRemoved() = withCompose {
        // Reads the guest's history kinds afresh on every call.
        val history = { runBlocking { app.historyStore.list("guest") }.map { it.kind }.toSet() }
        // Plays work 1's audio queue until the player has recorded an AUDIO entry.
        play(work(1).audio!!) { HistoryKind.AUDIO in history() }
        val video = work(2)
        // Plays work 2's video queue until a VIDEO entry exists as well.
        play(video.video!!) { HistoryKind.VIDEO in history() }
        openMine().use {
            await(MineRail.HISTORY_AUDIO.title, "Беседы о молитве", MineRail.HISTORY_VIDEO.title, video.title)
            // Listening comes before watching, so its remove button comes first.
            compose.onAllNodes(hasContentDescription("Убрать")).onFirst().performClick()
            // Removing from history first asks for confirmation naming the rail's title.
            await("Убрать из «${MineRail.HISTORY_AUDIO.title}»?")
            // The confirm button is matched by exact text and a click action.
            compose.onNode(hasText("Убрать") and hasClickAction()).performClick()
            // Only the VIDEO entry remains after the audio entry is removed.
            until { history() == setOf(HistoryKind.VIDEO) }
        }
        // The watched video would play on past the test.
        app.playback.close()
    }

    @Test
    fun headerShortcutsOpenAnnotationsFundAndSignIn() = withCompose {
        openMine().use { scenario ->
            compose.onNode(hasContentDescription("Выделения и заметки")).performClick()
            await("Добавьте закладку")
            // Back from the annotations screen returns to Mine, recognised by its header text.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            await("Личная библиотека на этом устройстве")
            // The order-library shortcut switches to the Fund tab.
            compose.onNode(hasContentDescription("Заказать библиотеку")).performClick()
            await(hasContentDescription("Фонд") and isSelected())
            // Returns to Mine before trying the sign-in link.
            tab("Моё")
            compose.onNode(hasText("Войти, чтобы хранить библиотеку в аккаунте")).performClick()
            // Signing in leads to the Profile tab.
            await(hasContentDescription("Профиль") and isSelected())
        }
    }
}
