/*
 * Drives the Bible reader view model against the running application and the test backend, from
 * chapter reading and navigation to settings, verse tracking, study modules, reading plans and
 * search. Every test first calls opened. It can log in, then saves default preferences for the
 * current owner, waits for a loaded document and moves to chapter 1 verse 1 of the book with slug
 * "jn". Model results arrive through work posted to the Robolectric main looper, so until keeps
 * idling that looper between checks. opened and until share lastState, so a timeout can report the
 * reader's last seen loading, error, generation and auth values.
 */
package ru.dorvolia.android.ui.bible.reader

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.data.bible.reader.BibleSearchScope
import ru.dorvolia.android.data.bible.reader.BiblePreferences
import ru.dorvolia.android.testing.AppTestRunner

/** The Bible reader's jobs through its view model on the real application and the stand-in. */
@RunWith(AppTestRunner::class)
class BibleReaderViewModelTest {
    /**
     * Lets the tests reach auth, bibleStore and playbackStore directly, both to prepare them and
     * to check what was saved.
     */
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /**
     * Only opened's wait writes this field. Any later timeout repeats the last value recorded
     * there, or an empty string if nothing has been recorded yet.
     */
    private var lastState = ""

    /**
     * Makes up to 400 attempts and sleeps 25 ms after each miss, so the sleeps alone add up to
     * about 10 seconds. After that it fails, naming the label and lastState.
     */
    private fun until(what: String, done: () -> Boolean) {
        repeat(400) {
            // Idling before each check runs any posted main-thread work, so the condition sees its
            // effects on the first attempt.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out: $what $lastState")
    }

    /**
     * Returns a model placed at chapter 1 verse 1 of "jn". With login true, the settings are keyed
     * to the logged-in owner rather than the guest, because ownerKey reads the owner from the
     * current auth state.
     */
    private fun opened(login: Boolean = false): BibleReaderViewModel {
        if (login) {
            // The login finishes on the main thread, so the test idles the looper while it runs.
            val job = CoroutineScope(Dispatchers.IO).launch { app.auth.login("demo@example.com", "demo12345") }
            // Both conditions are needed: the login job can finish before the auth state flow
            // reports that the user is authenticated.
            until("login") { job.isCompleted && app.auth.state.value.authenticated }
        }
        // A stored choice of the Synodal translation: with no stored edition, parse finds the edition
        // whose code is blanked ("") and the download is refused as an unknown translation.
        runBlocking { app.bibleStore.saveSettings(app.playbackStore.ownerKey(app.auth.state.value.ownerId), BiblePreferences()) }
        val vm = BibleReaderViewModel(app)
        // The wait needs a document and also loading switched off, since a document may already be
        // set while a load is still running.
        until("document") {
            lastState = vm.state.value.let { "${it.loading} ${it.error} ${it.generation} ${app.auth.state.value}" }
            vm.state.value.document != null && !vm.state.value.loading }
        // This navigation comes only after the document has arrived, so each test starts from the
        // same location.
        vm.navigate(BibleLocation("jn", 1, 1))
        return vm
    }

    @Test
    fun readsTheDownloadedTranslationAtAChapter() {
        val vm = opened()
        val state = vm.state.value
        assertEquals("Евангелие от Иоанна", state.book?.title)
        assertTrue(state.verses.first().text.startsWith("В начале было Слово"))
    }

    @Test
    fun navigatesChaptersAndContents() {
        val vm = opened()
        // The translation's book list holds three entries here: two from the old testament, then
        // one from the new.
        assertEquals(listOf("old", "old", "new"), vm.state.value.availableBooks.map { it.testament })
        // One chapter back from chapter 1 of "jn" crosses into the book before it, which is "ps".
        vm.moveChapter(-1)
        assertEquals("ps", vm.state.value.location.slug)
        // A verse past the chapter's end snaps to its last verse.
        vm.navigate(BibleLocation("gn", 1, 25))
        // Asking for verse 25 gives verse 3, so chapter 1 of "gn" has three verses in this
        // translation.
        assertEquals(3, vm.state.value.location.verse)
        vm.navigate(BibleLocation("mt", 1, 1))
        // When the translation lacks a book, the location stays where it was and the model sets a
        // warning instead of moving.
        assertEquals("gn", vm.state.value.location.slug)
        assertEquals("Эта книга или глава отсутствует в выбранном переводе.", vm.state.value.warning)
    }

    @Test
    fun settingsAreKeptForTheOwner() {
        val vm = opened()
        vm.settings(vm.state.value.preferences.copy(background = "forest", fontScale = 120, versesPerView = 3))
        // With versesPerView at 3, the first view shows only verses 1 to 3 of the chapter.
        assertEquals(listOf(1, 2, 3), vm.state.value.verses.map { it.number })
        // The test never logged in, so the settings are looked up under "guest".
        until("saved settings") {
            runBlocking { app.bibleStore.settings("guest") }.let { it.background == "forest" && it.fontScale == 120 }
        }
        // Paged mode steps by whole pages, then on to the next chapter.
        vm.move(1)
        // The chapter has five verses, so the second page holds only the two that are left. The
        // next step leaves the chapter but stays in the same book.
        assertEquals(listOf(4, 5), vm.state.value.verses.map { it.number })
        vm.move(1)
        assertEquals("jn", vm.state.value.location.slug)
    }

    @Test
    fun rememberedVerseFollowsTheReader() {
        val vm = opened()
        vm.updateReadingVerse(4)
        assertEquals(4, vm.state.value.readingVerse)
        // A report from another owner's view is dropped.
        vm.rememberVerse(2, vm.state.value.generation + 1)
        assertEquals(4, vm.state.value.readingVerse)
    }

    @Test
    fun studyModulesUnderAVerse() {
        val vm = opened()
        vm.modules.loadChoices()
        until("choices") { vm.state.value.choices.isNotEmpty() }
        vm.state.value.choices.filter { it.group == "commentary" || it.group == "crossReference" }.forEach {
            // A module is toggled only when it is not already selected, because toggling a
            // selected one would turn it off.
            if (it.id !in vm.state.value.selections[it.group].orEmpty()) vm.modules.toggleModule(it)
        }
        // Opens verse 1 of the current chapter. The wait then lasts until that passage's module
        // texts are loaded and no load is still running.
        vm.modules.openPassage(1)
        until("passage") { !vm.state.value.passageLoading && vm.state.value.moduleTexts.isNotEmpty() }
        val texts = vm.state.value.moduleTexts.joinToString { "${it.title}|${it.text}" }
        assertTrue(texts, texts.contains("Параллельное место|Быт. 1:1") && texts.contains("имя Сына Божия"))
    }

    @Test
    fun myModulesNeedALoginAndListTheLibrary() {
        val guest = opened()
        guest.modules.loadLibrary()
        until("message") { guest.state.value.libraryMessage != null }
        assertEquals("Войдите в аккаунт для управления модулями.", guest.state.value.libraryMessage)
        val vm = opened(login = true)
        vm.modules.loadLibrary()
        until("library") { vm.state.value.library.isNotEmpty() && !vm.state.value.libraryBusy }
        // The library only has entries once a user is logged in. Removing module "2" is expected
        // to be refused with a message, not carried out.
        vm.modules.removeModule("2")
        until("refused") { vm.state.value.libraryMessage != null }
        assertEquals("Встроенный модуль нельзя удалить.", vm.state.value.libraryMessage)
    }

    @Test
    fun readingPlanDayAndItsNeighbours() {
        val vm = opened(login = true)
        vm.modules.loadChoices()
        until("choices") { vm.state.value.choices.isNotEmpty() }
        vm.modules.plan("5", day = 2)
        until("plan") { vm.state.value.plan != null }
        val plan = vm.state.value.plan!!
        assertEquals(2, plan.day)
        // For day 2 the plan reports day 1 as the day before it.
        assertEquals(1, plan.previous)
    }

    @Test
    fun turningTheChapterDuringAPlanLoadEndsTheModuleLoading() {
        val vm = opened()
        vm.modules.plan("5", day = 2)
        // moduleLoading is already true right after the plan call, before any looper idle, so the
        // flag is set synchronously.
        assertTrue(vm.state.value.moduleLoading)
        vm.moveChapter(-1)
        // Idling lets the chapter change's posted work run, and that work is what clears
        // moduleLoading.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(vm.state.value.moduleLoading)
    }

    @Test
    fun searchesOfflineWithStemsAndOnlineInModules() {
        val vm = opened()
        // The non-exact search for "слова" matches only verse 1:1, which is how the test checks
        // stem matching.
        vm.modules.search("слова", BibleSearchScope.ALL, exact = false)
        until("offline hits") { !vm.state.value.searching && vm.state.value.search.isNotEmpty() }
        assertEquals(listOf("Ин. 1:1"), vm.state.value.search.map { it.title })
        // The exact search, limited to the current book, returns verses 4 and 5 of chapter 1 in
        // verse order.
        vm.modules.search("свет", BibleSearchScope.BOOK, exact = true)
        until("book hits") { !vm.state.value.searching && vm.state.value.search.isNotEmpty() }
        assertEquals(listOf("Ин. 1:4", "Ин. 1:5"), vm.state.value.search.map { it.title })
        vm.modules.search("земля", BibleSearchScope.ALL_MODULES, exact = false)
        until("module hits") { !vm.state.value.searching && vm.state.value.search.isNotEmpty() }
        assertTrue(vm.state.value.search.map { it.title }.toString(), vm.state.value.search.any { it.title == "Быт. 1:2" })
    }
}
