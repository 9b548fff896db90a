/*
 * Tests how MainActivity handles its bottom tabs, back presses and incoming intents: site links
 * with and without a browser, a wrapped open link, an OAuth callback, a payment return, a widget
 * intent, a download notification and a shared FB2 book. Each test launches through launch, which
 * also runs the compose clock past the splash, then waits through await until a node matches a
 * semantics matcher, for at most 20 seconds. Tabs are matched by content description together with
 * the Tab role. A PlaybackService is built and bound before each test and destroyed after it.
 */
package ru.dorvolia.android

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import androidx.media3.session.MediaSessionService
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import ru.dorvolia.android.player.PlaybackService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend

/** The shell: bottom tabs, back, and the links and intents that MainActivity takes in. */
@RunWith(AppTestRunner::class)
class MainActivityShellTest {
    /**
     * The rule has no activity of its own; launch starts one and the rule's clock drives it.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /**
     * Kept from bindPlayer so releasePlayer destroys the same service.
     */
    private lateinit var player: ServiceController<PlaybackService>

    /** TestBackend.bindPlaybackService, keeping the service so its media session is released after each test. */
    @Before fun bindPlayer() {
        // The binder returned by onBind for this intent is registered with the shadow application,
        // so binding to PlaybackService during the test receives it.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        player = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), player.get().onBind(intent))
    }

    @After fun releasePlayer() {
        // Destroys the service built in bindPlayer, so its media session does not outlive the
        // test.
        player.destroy()
    }

    /**
     * Defaults to ACTION_MAIN with no data, as a launcher start.
     */
    private fun intent(action: String = Intent.ACTION_MAIN, data: String? = null) =
        Intent(app, MainActivity::class.java).setAction(action).also { if (data != null) it.data = Uri.parse(data) }

    /**
     * 4000 ms of compose time runs out the splash, so tests start from the screen after it.
     */
    private fun launch(intent: Intent): ActivityScenario<MainActivity> =
        ActivityScenario.launch<MainActivity>(intent).also { compose.mainClock.advanceTimeBy(4_000) }

    /**
     * Requiring the Tab role separates a bottom tab from other elements with the same description,
     * such as the profile button on home.
     */
    private fun tab(label: String) =
        hasContentDescription(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * waitUntil throws after 20 seconds if no node matches, failing the test.
     */
    private fun await(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun awaitText(text: String) = await(hasText(text, substring = true))

    /**
     * The search element's description serves as the sign that home is showing.
     */
    private fun awaitHome() = await(hasContentDescription("Поиск по Преданию"))

    /**
     * Clicks the tab, then waits until it reports selected.
     */
    private fun openTab(label: String) {
        compose.onNode(tab(label)).performClick()
        await(tab(label) and isSelected())
    }

    @Test
    fun everyBottomTabOpensItsScreen() {
        launch(intent()).use {
            awaitHome()
            // The profile button on home, not the tab; clicking it must still select the Профиль
            // tab.
            compose.onNode(hasContentDescription("Профиль") and hasClickAction()).performClick()
            await(tab("Профиль") and isSelected())
            openTab("Фонд")
            openTab("Медиа")
            openTab("Моё")
            // A text only the Моё screen shows confirms the screen loaded, not just the tab
            // selection.
            awaitText("Личная библиотека на этом устройстве")
            openTab("Библия")
            openTab("Моё")
            // Returning home is checked through the home screen's search element, not the tab's
            // selection.
            compose.onNode(tab("Домой")).performClick()
            awaitHome()
        }
    }

    @Test
    fun backLeavesARouteThenATabForHome() {
        launch(intent()).use { scenario ->
            awaitHome()
            // The Скачанное entry opens a route over home; the first back must close it and show
            // home again.
            compose.onNode(hasContentDescription("Скачанное") and hasClickAction()).performClick()
            awaitText("Личная библиотека на этом устройстве")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            awaitHome()
            compose.onNode(hasContentDescription("Профиль") and hasClickAction()).performClick()
            await(tab("Профиль") and isSelected())
            // With no route open, back from another tab returns to home.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            awaitHome()
        }
    }

    @Test
    fun siteLinkWithoutANativeDestinationGoesToTheBrowser() {
        val link = "https://dorvolia.ru/contacts"
        // A browser registered for a BROWSABLE VIEW intent on another host, so the app finds a
        // browser for web links.
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } }
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(app.packageManager).addResolveInfoForIntent(probe, browser)
        launch(intent(Intent.ACTION_VIEW, link)).use {
            awaitHome()
            // The first activity started since launch must be a VIEW of exactly this link.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(link, started.dataString)
        }
    }

    @Test
    fun siteLinkWithNoBrowserShowsTheNotice() {
        // No browser is registered here, so the link cannot leave the app and the notice appears
        // over home.
        launch(intent(Intent.ACTION_VIEW, "https://dorvolia.ru/contacts")).use {
            awaitHome()
            awaitText("Не удалось открыть браузер.")
        }
    }

    // The site's hosts here (portal.example) are not the production ones an incoming link
    // carries, so an explicit open has no in-app destination: it is dropped, not sent to the browser.
    @Test
    fun explicitOpenWithoutAnInAppDestinationIsDropped() {
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE), browser)
        // The target address travels encoded in the url query parameter.
        val open = intent(Intent.ACTION_VIEW, "dorvolia://open/?url=" + Uri.encode("https://dorvolia.ru/blog/kak-chitat-evangelie/"))
        launch(open).use { scenario ->
            awaitHome()
            // Nothing was started, so the link did not go to the browser even though one is
            // registered.
            assertEquals(null, shadowOf(app).nextStartedActivity)
            // After the link is handled the activity's intent carries no data.
            scenario.onActivity { assertEquals(null, it.intent.data) }
        }
    }

    @Test
    fun oauthCallbackSignsInAndOpensProfile() {
        // The flow is begun first, since the callback is refused without a begun flow.
        app.auth.beginYandexLogin()
        // With redirects off, the start endpoint's Location header is the callback URL carrying
        // the token.
        val start = URL(TestBackend.start() + "/api/app/v1/auth/oauth/yandex/start").openConnection() as HttpURLConnection
        start.instanceFollowRedirects = false
        val callback = start.getHeaderField("Location")
        assertTrue(callback, callback.startsWith("dorvolia://auth/callback?access_token="))
        launch(intent(Intent.ACTION_VIEW, callback)).use {
            // Sign-in finishes after the callback is handled, so the test waits on the auth state
            // before checking the tab.
            compose.waitUntil(20_000) { app.auth.state.value.authenticated }
            await(tab("Профиль") and isSelected())
        }
    }

    @Test
    fun paymentReturnOpensFundWithTheNotice() {
        launch(intent(Intent.ACTION_VIEW, "dorvolia://donation/result")).use {
            await(tab("Фонд") and isSelected())
            awaitText("Возврат со страницы оплаты")
        }
    }

    @Test
    fun widgetIntentOpensTheCalendarDay() {
        // The widget's action with a day in the data should open the calendar.
        launch(intent(WIDGET, "dorvolia://widget/day?widget=7&date=2026-12-15")).use {
            awaitText("Календарь")
        }
    }

    @Test
    fun downloadNotificationOpensDownloads() {
        // The openDownloads extra on a plain main intent selects Моё and its downloads.
        launch(intent().putExtra("openDownloads", true)).use {
            awaitText("Личная библиотека на этом устройстве")
            await(tab("Моё") and isSelected())
        }
    }

    @Test
    fun sharedFb2IsAddedAndOpenedInTheReader() {
        val file = File(app.cacheDir, "shared.fb2").apply { writeText(FB2) }
        // The FB2 MIME type and a file URI in EXTRA_STREAM form a share from another app.
        val share = intent(Intent.ACTION_SEND).setType("application/x-fictionbook+xml")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        launch(share).use {
            awaitText("Глава первая")
            // Exactly one personal book after the share: it was added once.
            assertEquals(1, runBlocking { app.personalBooks.books.first().size })
        }
    }

    private companion object {
        const val WIDGET = "ru.dorvolia.android.widget.OPEN"
        /**
         * A minimal FB2 with one section; its title text is what the reader is expected to show.
         */
        val FB2 = """<?xml version="1.0" encoding="utf-8"?>
            <FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0"><description><title-info>
            <book-title>Проба чтения</book-title><author><first-name>Иван</first-name><last-name>Тестов</last-name></author>
            </title-info></description><body><section><title><p>Глава первая</p></title><p>Текст главы.</p></section></body></FictionBook>
        """.trimIndent()
    }
}
