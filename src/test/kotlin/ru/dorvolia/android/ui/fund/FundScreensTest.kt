/*
 * Exercises the fund screens and view models end to end, from catalogue and campaign pages through
 * checkout, QR export, directories and the donation history. The rule chain registers
 * ComponentActivity with the package manager before the Compose rule launches it, so every test
 * has a host activity. View models do their work on the main looper, so waitFor and awaitOffMain
 * keep idling that looper in a loop with short sleeps rather than blocking on it. waitFor also
 * fails after 20 seconds and ends with compose.waitForIdle, so the UI has caught up before
 * anything is asserted.
 */
package ru.dorvolia.android.ui.fund

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.runBlocking
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.fund.DonationApi
import ru.dorvolia.android.data.fund.FundApi
import ru.dorvolia.android.data.fund.FundDirectorySection
import ru.dorvolia.android.data.fund.FundDirectoryFilter
import ru.dorvolia.android.data.fund.FundKind
import ru.dorvolia.android.data.fund.FundSort
import ru.dorvolia.android.data.fund.bankDonationQrText
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.testing.TestBackend
import ru.dorvolia.android.ui.library.DonationHistoryViewModel
import ru.dorvolia.android.ui.theme.DorvoliaTheme
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

@RunWith(AppTestRunner::class)
class FundScreensTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The outer rule must run first: the activity has to be registered before the Compose rule
     * starts it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun overviewShowsTheFundTotals() {
        val model = FundViewModel()
        // The model is passed into the screen so the test can wait on its state instead of on
        // rendered text.
        compose.setContent { DorvoliaTheme { FundScreen({}, {}, {}, {}, {}, {}, {}, false, model) } }
        waitFor { model.overview.value.data != null }
        // The totals may lie below the fold, so the first scrollable container is scrolled until
        // the text is part of the tree.
        compose.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText("Собрано за всё время"))
        compose.onNodeWithText("Собрано за всё время").assertExists()
    }

    @Test
    fun catalogueSortsByNewestAndFiltersByKind() {
        val model = FundViewModel()
        compose.setContent { DorvoliaTheme { FundScreen({}, {}, {}, {}, {}, {}, {}, false, model) } }
        waitFor { model.state.value.items.isNotEmpty() }
        compose.onNodeWithText("Новые").performClick()
        waitFor { model.state.value.sort == FundSort.NEWEST && model.state.value.items.isNotEmpty() }
        // After switching to the newest sort, the five campaigns come in the order 2, 1, 3, 5, 4.
        assertEquals(listOf(2L, 1L, 3L, 5L, 4L), model.state.value.items.map { it.id })
        compose.onNodeWithText("Лекарства для Андрея Ивановича").assertExists()
        // The kind is chosen by its wire value, not by the enum constant's name.
        model.chooseKind(FundKind.entries.first { it.wire == "program" })
        waitFor { !model.state.value.loading && model.state.value.kind.wire == "program" }
        assertEquals(listOf(4L), model.state.value.items.map { it.id })
    }

    @Test
    fun loadMoreAppendsPagesUntilTheLastOne() {
        val api = FundApi()
        val calls = mutableListOf<Int>()
        // The real API is wrapped so that each page is cut to 2 items, and the next offset becomes
        // offset + 2 only while that is below the total. With a total of 5, offsets 0, 2 and 4 are
        // fetched; after that 6 is not below 5, so nextOffset becomes null.
        val model = FundViewModel(api, campaignsLoader = { offset, sort, kind, seed ->
            calls += offset
            when (val page = api.campaigns(offset, sort, kind, seed)) {
                is ApiResult.Success -> ApiResult.Success(page.value.copy(items = page.value.items.take(2), nextOffset = (offset + 2).takeIf { it < (page.value.total ?: 0) }))
                is ApiResult.Failure -> page
            }
        })
        // loadMore is called more often than there are pages. This checks that once nextOffset is
        // null, no further offset is requested: the recorded offsets stop at 0, 2, 4.
        repeat(4) {
            waitFor { !model.state.value.loading }
            model.loadMore()
        }
        waitFor { !model.state.value.loading }
        assertEquals(listOf(0, 2, 4), calls)
        // Counting distinct ids checks that the appended pages hold 2 + 2 + 1 different campaigns,
        // with no repeats.
        assertEquals(5, model.state.value.items.map { it.id }.distinct().size)
        assertNull(model.state.value.nextOffset)
    }

    @Test
    fun payOpensTheCheckoutPageWhichStaysUnpaid() = runBlocking {
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")).addCategory(Intent.CATEGORY_BROWSABLE)
        // A browsable activity is registered for view links, so the launch finds something to open
        // the checkout page with.
        shadowOf(app.packageManager).addResolveInfoForIntent(browser, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.browser"; name = "Browser" }
        })
        val config = (FundApi().donationConfig() as ApiResult.Success).value
        val campaign = (FundApi().campaign(1) as ApiResult.Success).value
        val form = DonationFormState(500, false)
        form.provider = "uniteller"
        form.accepted = true
        // quoteInput returns null unless the form is complete, which is why provider and accepted
        // are set first.
        val input = form.quoteInput(config)!!
        val quote = DonationApi().quote(input.amount, input.recurring, input.provider, input.foundationSupport)
        form.quote = (quote as ApiResult.Success).value
        // Both the quote and the input it was made for are stored on the form before payment is
        // built from it.
        form.quotedInput = input
        val payment = form.payment(campaign.campaign.donation, config)!!
        assertEquals(DonationLaunchResult.Opened, DonationLaunch.start(app, DonationApi(), payment))
        // The opened checkout link is taken from the last started activity. Its path and query are
        // then replayed against the local test backend with JSON requested, and the answer's data
        // must show the payment still unpaid for recipient 1.
        val checkout = URI(shadowOf(app).nextStartedActivity.dataString)
        assertEquals("fund.example", checkout.host)
        val stand = URL(TestBackend.start() + checkout.rawPath + "?" + checkout.rawQuery).openConnection() as HttpURLConnection
        stand.setRequestProperty("Accept", "application/json")
        val answer = JSONObject(stand.inputStream.reader().readText()).getJSONObject("data")
        assertEquals("unpaid", answer.getString("status"))
        assertEquals(1L, answer.getLong("recipientId"))
    }

    /**
     * Robolectric's native graphics mode is used so that the QR image is actually drawn and
     * encoded into real bytes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bankQrIsSavedAsPngAndShared() = runBlocking {
        val config = (FundApi().donationConfig() as ApiResult.Success).value
        val campaign = (FundApi().campaign(1) as ApiResult.Success).value
        val text = bankDonationQrText(config, campaign.campaign.donation)!!
        // Besides the fixed prefix, the text must contain a Purpose field.
        assertTrue(text, text.startsWith("ST00012|Name=") && "|Purpose=" in text)
        val file = Uri.parse("content://ru.dorvolia.test/qr.png")
        val saved = java.io.ByteArrayOutputStream()
        // Everything saveBankQr writes to this content address ends up in the in-memory buffer.
        shadowOf(app.contentResolver).registerOutputStream(file, saved)
        val feedback = mutableListOf<String>()
        val image = mutableStateOf<BankQrImage?>(null)
        saveBankQr(app, file, text, text, image, 1L, mutableStateOf(false)) { feedback += it }
        assertEquals(listOf("QR-код сохранён"), feedback)
        // The first four bytes of the saved image, written as lowercase hex, must match the fixed
        // file signature.
        assertEquals("89504e47", saved.toByteArray().take(4).joinToString("") { "%02x".format(it) })
        shareBankQr(compose.activity, saved.toByteArray(), 1L, mutableStateOf(true)) { feedback += it }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing adds no feedback message, so the list still holds only the one from saving.
        assertEquals(1, feedback.size)
    }

    @Test
    fun campaignPageShowsTheStoryAndDonationAmounts() {
        compose.setContent { DorvoliaTheme { FundCampaignScreen(1, {}, {}, {}, {}, {}, {}, false, {}) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Маше нужна операция на сердце").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Поддержать мечту").assertExists()
        compose.onNodeWithText("Ежемесячная поддержка").assertExists()
    }

    @Test
    fun campaignPageSharesSavesShowsItsJournalAndNewsAndOpensTheDonationSheet() {
        compose.setContent { DorvoliaTheme { FundCampaignScreen(1, {}, {}, {}, {}, {}, {}, false, {}) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Маше нужна операция на сердце").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Поделиться").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the actual send intent. Its text starts with the campaign title
        // followed by a line break.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Маше нужна операция на сердце\n"))
        val list = compose.onAllNodes(hasScrollAction())[0]
        // Clicks by semantics: a node just scrolled into view can sit under the bottom bar.
        list.performScrollToNode(hasTestTag("save-favorite"))
        compose.onNodeWithTag("save-favorite").performSemanticsAction(SemanticsActions.OnClick)
        // Both buttons stay disabled until the first save has finished.
        waitFor { runBlocking { app.libraryStore.contains("guest", LibraryShelf.FAVORITE_CAMPAIGNS, "1") } && isEnabled().matches(compose.onNodeWithTag("save-later").fetchSemanticsNode()) }
        compose.onNodeWithTag("save-later").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { runBlocking { app.libraryStore.contains("guest", LibraryShelf.LATER_CAMPAIGNS, "1") } }
        // The payment journal opens on donations; its chips switch to the transfers.
        list.performScrollToNode(hasTestTag("fund-payment-1"))
        // The journal opens with payment 2 present, and the transfers chip brings payment 5 into
        // view.
        compose.onNodeWithTag("fund-payment-2").assertExists()
        compose.onNodeWithText("Переводы").performClick()
        compose.onNodeWithTag("fund-payment-5").assertExists()
        list.performScrollToNode(hasText("Собрали больше половины на операцию для Маши ↗"))
        list.performScrollToNode(hasText("Поддержать мечту"))
        compose.onNodeWithText("Поддержать мечту").performSemanticsAction(SemanticsActions.OnClick)
        // The donation sheet counts as open once some text containing the amount label appears.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Сумма помощи", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun directoryArchiveListsThoseAlreadyHelped() {
        compose.setContent { DorvoliaTheme { FundDirectoryScreen(FundDirectorySection.ARCHIVE, null, {}, {}, false) } }
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Коляска для Димы").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Им помогли").assertExists()
        // The archive lists campaigns that have already been helped, and another campaign's title
        // must not appear in it.
        compose.onAllNodesWithText("Памяти Николая").fetchSemanticsNodes().let { assertTrue(it.isEmpty()) }
    }

    @Test
    fun journalAndArchiveFiltersNarrowTheLists() {
        val journal = FundDirectoryViewModel(FundDirectorySection.DONATIONS)
        waitFor { journal.state.value.payments.isNotEmpty() && !journal.state.value.loading }
        // The unfiltered journal mixes donations, transfers and expenses. Filtering by expense
        // leaves only payment 6.
        assertEquals(setOf("donation", "transfer", "expense"), journal.state.value.payments.map { it.type }.toSet())
        journal.filter(FundDirectoryFilter(type = "expense"))
        waitFor { !journal.state.value.loading && journal.state.value.payments.isNotEmpty() }
        assertEquals(listOf(6L), journal.state.value.payments.map { it.id })

        val archive = FundDirectoryViewModel(FundDirectorySection.ARCHIVE)
        waitFor { archive.state.value.years.isNotEmpty() && !archive.state.value.loading }
        // The archive offers only the year 2024. Filtering by 2023 is waited on until paging ends
        // with nextOffset null, and the list must then be empty.
        assertEquals(listOf(2024), archive.state.value.years)
        archive.filter(FundDirectoryFilter(year = 2023))
        waitFor { !archive.state.value.loading && archive.state.value.nextOffset == null }
        assertTrue(archive.state.value.campaigns.isEmpty())
    }

    @Test
    fun applyForHelpLoadsTheSiteFormWithScripts() {
        compose.setContent { DorvoliaTheme { FundApplicationScreen {} } }
        compose.onNodeWithText("Мне нужна помощь").assertExists()
        // The WebView is found by walking the activity's view tree, because the Compose semantics
        // tree does not expose it.
        val web = findWebView(compose.activity.window.decorView)!!
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(FUND_APPLICATION_URL, shadowOf(web).lastLoadedUrl)
        // Only the help form's path counts as the application page; the payment path is rejected.
        assertTrue(isFundApplicationUrl(Uri.parse("https://dorvolia.ru/fond/need-help/")))
        assertTrue(!isFundApplicationUrl(Uri.parse("https://dorvolia.ru/fond/payment")))
    }

    @Test
    fun donationHistoryGroupsByRecipientThenShowsPayments() {
        // restore runs before login, and both run off the main thread so the app's main-thread
        // work can keep moving.
        awaitOffMain { app.auth.restore(); app.auth.login("demo@example.com", "demo12345") }
        val model = DonationHistoryViewModel(app.auth)
        // The groups are only awaited after the model is made active.
        model.setActive(true)
        waitFor { model.state.value.groups.items.isNotEmpty() && !model.state.value.groups.loading }
        val groups = model.state.value.groups.items
        // Groups come ordered by recipient 1, then 3, with the group that has no recipient last.
        // The test opens that last group as the general one.
        assertEquals(listOf(1L, 3L, null), groups.map { it.recipientId })
        val general = groups.last()
        model.open(general)
        // Payments are kept per group key, and the loaded flag shows when that group's list has
        // arrived.
        waitFor { model.state.value.payments[general.key]?.loaded == true }
        val payments = model.state.value.payments.getValue(general.key).items
        assertEquals(3, payments.size)
        assertTrue(payments.all { it.recurring })
    }

    /**
     * A depth-first search that returns the first WebView it finds, or null if there is none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    /** Runs [block] off the main thread while the main looper keeps turning (the app's scope runs there). */
    private fun <T> awaitOffMain(block: suspend () -> T): T {
        // The Default dispatcher keeps the block off the main thread, while the loop below keeps
        // idling the main looper until the job completes.
        val job = CoroutineScope(Dispatchers.Default).async { block() }
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The job is already complete here, so await returns at once with the result or rethrows
        // the block's failure.
        return runBlocking { job.await() }
    }

    /** Waits for [done] while the main looper (the view models' scope) keeps turning. */
    private fun waitFor(done: () -> Boolean) {
        // The check at each pass stops the test with "timed out" once 20 seconds have passed
        // without done becoming true.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        compose.waitForIdle()
    }
}
