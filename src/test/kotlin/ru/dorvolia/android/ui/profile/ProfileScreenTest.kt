/*
 * Renders the profile and settings screens with the Compose test rule on the application's own
 * objects and checks what they change. The checks cover email sign-in and sign-out against the
 * test backend and the stored session, the callback behind the Yandex button, browser links,
 * widget pinning through AppWidgetManager, and settings changes in app.settings and the package
 * manager. Screen waits use compose.waitUntil on visible text, while settings waits pump the main
 * looper through waitFor. Each test first renders its screen with profile() or setContent and then
 * acts on it.
 */
package ru.dorvolia.android.ui.profile

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.auth.SecureSessionStore
import ru.dorvolia.android.data.settings.ReaderScreenTimeout
import ru.dorvolia.android.data.settings.ThemeChoice
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import ru.dorvolia.android.widget.calendar.CalendarWidgetProvider

@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ProfileScreenTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Used only through the RuleChain, so the host activity is registered before the rule starts
     * it.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The manifest declares no ComponentActivity for the compose rule to start, so it is declared here. */
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // Registration happens when the chain is applied, before any statement runs, and the inner
        // statement is returned unchanged.
        base
    }.around(compose)

    /** The host's part: Robolectric runs no androidx.startup provider, so WorkManager is started here. */
    @Before
    fun startWorkManager() = TestBackend.startWorkManager()

    /**
     * Pumps the main looper until the condition holds, failing after 15 s of wall-clock time.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * True when any node's text matches exactly.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * The given lambda is passed as ProfileScreen's onLogout, and the Yandex test counts its
     * calls. The wait makes every test start from the signed-out form.
     */
    private fun profile(onYandex: () -> Any? = { true }) {
        compose.setContent {
            DorvoliaTheme { ProfileScreen(app.auth, onOpenHome = {}, onLogout = onYandex, onOpenMine = {}, onOpenDonate = {}) }
        }
        compose.waitUntil(15_000) { shown("Войти по почте") }
    }

    /**
     * Fills the Email and Пароль fields, then waits until the signed-in user's name appears, so
     * later steps see the signed-in screen.
     */
    private fun signIn(email: String, password: String, name: String) {
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти по почте").performClick()
        compose.waitUntil(15_000) { shown(name) }
    }

    @Test
    fun signInWithEmailShowsTheUserAndSignOutReturnsToTheForm() {
        profile()
        signIn("demo@example.com", "demo12345", "Анна Смирнова")
        // The session written by sign-in is read back through a new SecureSessionStore, so it is
        // checked in storage.
        assertEquals("demo@example.com", runBlocking { SecureSessionStore(app).read() }?.user?.email)
        compose.onNodeWithText("Выйти").performClick()
        compose.waitUntil(15_000) { shown("Войти по почте") }
        // Sign-out must clear the stored session as well as the screen.
        assertNull(runBlocking { SecureSessionStore(app).read() })
    }

    @Test
    fun wrongPasswordIsShownUnderTheForm() {
        profile()
        compose.onNodeWithText("Email").performTextInput("demo@example.com")
        compose.onNodeWithText("Пароль").performTextInput("nope")
        compose.onNodeWithText("Войти по почте").performClick()
        compose.waitUntil(15_000) { shown("Неверная почта или пароль.") }
        // The failed attempt leaves the auth state unauthenticated.
        assertFalse(app.auth.state.value.authenticated)
    }

    @Test
    fun signOutEverywhereAfterConfirming() {
        profile()
        signIn("test@example.com", "test12345", "Пётр Васильев")
        compose.onNodeWithText("Выйти на всех устройствах").performClick()
        // The screen has its own Выйти button, so the confirmation is matched only inside the
        // dialog.
        compose.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
        compose.waitUntil(15_000) { shown("Войти по почте") }
        assertFalse(app.auth.state.value.authenticated)
        // Signing out on all devices also clears the stored session.
        assertNull(runBlocking { SecureSessionStore(app).read() })
    }

    @Test
    fun yandexButtonStartsTheBrowserFlow() {
        var started = 0
        profile { started++; true }
        compose.onNodeWithText("Войти с Yandex ID").performClick()
        // Exactly one call for the one click.
        assertEquals(1, started)
    }

    @Test
    fun accountLinksOpenTheSitePages() {
        // Gives the shadow package manager a browser activity that resolves a browsable VIEW
        // intent.
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE)
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(probe, browser)
        profile()
        compose.onNodeWithText("Создать аккаунт").performClick()
        // nextStartedActivity takes the started intents in order, so each check sees the intent
        // from the click just before it.
        assertEquals("https://portal.example/register", shadowOf(compose.activity).nextStartedActivity?.dataString)
        compose.onNodeWithText("Забыли пароль?").performClick()
        assertEquals("https://portal.example/forgot-password", shadowOf(compose.activity).nextStartedActivity?.dataString)
    }

    /** A widget's «Добавить» asks the launcher to pin it, or tells how to add it where the launcher can't. */
    @Test
    fun widgetLinksPinTheWidgetOrExplainHowToAddIt() {
        // Pinning support is switched between steps, on and then off, to reach both outcomes.
        val widgets = AppWidgetManager.getInstance(app)
        shadowOf(widgets).setRequestPinAppWidgetSupported(true)
        profile()
        compose.onNodeWithText("Календарь").performScrollTo().performClick()
        // With pinning supported, the click leaves one calendar widget id registered.
        assertEquals(1, widgets.getAppWidgetIds(ComponentName(app, CalendarWidgetProvider::class.java)).size)
        shadowOf(widgets).setRequestPinAppWidgetSupported(false)
        compose.onNodeWithText("Новые материалы").performScrollTo().performClick()
        // Without pinning support, an explanation titled with the chosen widget is shown instead.
        compose.onNodeWithText("Добавить виджет «Новые материалы»").assertExists()
    }

    @Test
    fun settingsScreenChangesTheAppSettings() {
        compose.setContent { DorvoliaTheme { ProfileSettingsScreen(app.settings, onBack = {}, hasQueuedPlayback = false) } }
        // The condition blocks until the settings have loaded and then returns true, so it holds
        // on its first call.
        waitFor { runBlocking { app.settings.awaitLoaded() }; true }
        // Kept so that the toggle can be checked as a change from whatever value was loaded.
        val motion = app.settings.state.value.reduceMotion
        compose.onNodeWithText("Меньше анимаций").performClick()
        waitFor { app.settings.state.value.reduceMotion != motion }
        compose.onNodeWithText("Тёмная").performClick()
        waitFor { app.settings.state.value.theme == ThemeChoice.DARK }
        // Opening site links in the app starts switched on.
        assertTrue(app.settings.state.value.openSiteInApp)
        compose.onNodeWithText("Открывать ссылки сайта в приложении").performClick()
        waitFor { !app.settings.state.value.openSiteInApp }
        // Turning it off also disables the SiteLinksEntry component in the package manager.
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app.packageName, "ru.dorvolia.android.SiteLinksEntry")),
        )
    }

    /** The other switches and the reader screen timeouts of the settings screen each change their stored setting. */
    @Test
    fun settingsScreenSwitchesAndScreenTimeouts() {
        compose.setContent { DorvoliaTheme { ProfileSettingsScreen(app.settings, onBack = {}, hasQueuedPlayback = false) } }
        waitFor { runBlocking { app.settings.awaitLoaded() }; true }
        // A snapshot of all settings; each switch is then expected to differ from it.
        val before = app.settings.state.value
        // Each switch is scrolled into view before it is clicked.
        listOf("По умолчанию тёмной темой считать AMOLED", "Не показывать статистику на экране загрузки", "Продолжать следующий файл", "Сохранять место чтения статей")
            .forEach { compose.onNodeWithText(it).performScrollTo().performClick() }
        waitFor {
            app.settings.state.value.let {
                it.defaultDarkIsAmoled != before.defaultDarkIsAmoled && it.hideSplashStatistics != before.hideSplashStatistics &&
                    it.resumeAutoAdvance != before.resumeAutoAdvance && it.rememberArticlePosition != before.rememberArticlePosition
            }
        }
        // Opens the book reader's timeout choice and picks the never-off option; the Bible reader
        // then gets two minutes, and both must be stored.
        compose.onNodeWithText("Книги FB2").performScrollTo().performClick()
        compose.onNodeWithText("Не выключать во время чтения").performClick()
        compose.onNodeWithText("Библия").performScrollTo().performClick()
        compose.onNodeWithText("2 минуты").performClick()
        waitFor { app.settings.state.value.let { it.bookScreenTimeout == ReaderScreenTimeout.NEVER && it.bibleScreenTimeout == ReaderScreenTimeout.TWO_MINUTES } }
    }
}
