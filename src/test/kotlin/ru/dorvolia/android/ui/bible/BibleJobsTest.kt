package ru.dorvolia.android.ui.bible

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.data.bible.reader.BiblePreferences
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.bible.reader.BibleLibrarySheet
import ru.dorvolia.android.ui.bible.reader.BibleReaderScreen
import ru.dorvolia.android.ui.bible.reader.BibleReaderViewModel
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The Bible reader's screen jobs: copying and sharing a verse, and the reference popup. */
@RunWith(AppTestRunner::class)
class BibleJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    @Before
    fun registerHost() {
        // The bare activity Compose tests host screens in, which the app's manifest does not list.
        val component = ComponentName(app, ComponentActivity::class.java)
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun show(content: @Composable () -> Unit): ComponentActivity {
        lateinit var host: ComponentActivity
        ActivityScenario.launch(ComponentActivity::class.java).onActivity { host = it; it.setContent { DorvoliaTheme { content() } } }
        return host
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The reader at John 1 (links can't place it: BibleLocation's parsing literals are blanked). */
    private fun reader() {
        // A stored Synodal choice, as in BibleReaderViewModelTest: the default edition's code is blanked.
        runBlocking { app.bibleStore.saveSettings(app.playbackStore.ownerKey(app.auth.state.value.ownerId), BiblePreferences()) }
        val vm = BibleReaderViewModel(app)
        // The document loads on the main looper, which compose.waitUntil does not run for this
        // view model (it stayed loading for 20 s), so the looper is idled here as in the view model test.
        repeat(400) { if (vm.state.value.document == null || vm.state.value.loading) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        show { BibleReaderScreen("", {}, {}, {}, {}, hasPlayer = false, model = vm) }
        vm.navigate(BibleLocation("jn", 1, 1))
        compose.waitUntil(5_000) { shows("В начале было Слово") }
    }

    @Test
    fun copiesAVerseFromItsPanel() {
        reader()
        compose.onNodeWithText("В начале было Слово", substring = true).performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Скопировать стих")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Скопировать стих").performClick()
        compose.waitForIdle()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("Ин. 1:1\nВ начале было Слово, и Слово было у Бога, и Слово было Бог.", clip.getItemAt(0).text.toString())
    }

    @Test
    fun sharesThePassageThroughAChooser() {
        reader()
        compose.onNodeWithContentDescription("Поделиться отрывком").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Поделиться отрывком", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = send.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
        assertTrue(text, text.contains("/bible-reader/jn/1/") && text.endsWith("?translation=st_text"))
    }

    @Test
    fun referencePopupShowsThePassageAndFollowsAParallel() {
        show { BibleReferencePopup("Ин. 1:1") {} }
        compose.waitUntil(20_000) { shows("В начале было Слово") }
        compose.onNodeWithText("Параллели").performClick()
        compose.waitUntil(5_000) { shows("Быт. 1:1") }
        compose.onNodeWithText("Быт. 1:1").performClick()
        compose.waitUntil(20_000) { shows("В начале сотворил Бог") }
    }

    /** A reference found in text keeps its verses, so its popup shows them and not the whole chapter. */
    @Test
    fun aReferenceInTextKeepsItsVerses() {
        val found = BibleReferences.find("См. Ин. 3:16–18, Ин. 1:1 и Ин 5.")
        assertEquals(listOf("3:16-18", "1:1", "5"), found.map { it.reference.substringAfterLast(' ') })
    }

    /** Signed in, a module file is picked and uploaded (its bytes counted for the progress line), then deleted. */
    @Test
    fun uploadsAndDeletesAModuleFromTheLibrary() {
        val login = CoroutineScope(Dispatchers.IO).launch { app.auth.login("demo@example.com", "demo12345") }
        repeat(400) { if (!login.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        // The picked document comes through the app's own FileProvider, which answers its display name.
        val file = File(app.cacheDir, "donation-qr/my_commentary.sqlite").apply { parentFile!!.mkdirs(); writeBytes("SQLite format 3\u0000".toByteArray() + ByteArray(3_000)) }
        val vm = BibleReaderViewModel(app)
        val host = show { val state by vm.state.collectAsState(); BibleLibrarySheet(state, vm, {}, {}) }
        compose.waitUntil(20_000) { shows("Загрузить модуль") && !vm.state.value.libraryBusy }
        compose.onNodeWithText("Загрузить модуль").performClick()
        val picked = Intent().setData(FileProvider.getUriForFile(app, "fund.dorvolia.medialib.donationQr", file))
        // Robolectric can't close a provider's file descriptor on this JDK (java.io is not opened to it), so the bytes are handed over directly.
        shadowOf(app.contentResolver).registerInputStream(picked.data!!, file.inputStream())
        shadowOf(host).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, picked) }
        compose.waitUntil(20_000) { shows("Файл принят сервером") && shows("my_commentary") && !vm.state.value.libraryBusy }
        assertTrue(vm.state.value.uploadBytes.toString(), vm.state.value.uploadBytes > file.length())
        compose.onNodeWithContentDescription("Удалить модуль: my_commentary").performScrollTo().performClick()
        compose.waitUntil(5_000) { shows("Удалить модуль?") }
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(20_000) { !shows("my_commentary") && !vm.state.value.libraryBusy }
        assertTrue(vm.state.value.library.none { it.title == "my_commentary" } && vm.state.value.libraryMessage == null)
    }
}
