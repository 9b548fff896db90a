/*
 * Tests CabinetViewModel against the test backend with a signed-in demo account. Each test opens a
 * cabinet section with select, then pumps the main looper until that section's panel holds data of
 * the expected type. Commands go through execute. The helper then waits until no command is busy
 * and the section has reloaded, and returns the notice together with the fresh data. Refused
 * commands come back as notices ending with a request to refresh, and the tests that change server
 * data set it back before they end.
 */
package ru.dorvolia.android.ui.profile

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.auth.AuthApi
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.auth.PersistedOAuthFlowGuard
import ru.dorvolia.android.data.auth.SecureSessionStore
import ru.dorvolia.android.data.profile.CabinetCommand
import ru.dorvolia.android.data.profile.CabinetData
import ru.dorvolia.android.data.profile.CabinetDonations
import ru.dorvolia.android.data.profile.CabinetMailings
import ru.dorvolia.android.data.profile.CabinetMax
import ru.dorvolia.android.data.profile.CabinetSection
import ru.dorvolia.android.data.profile.CabinetSubscriptions
import ru.dorvolia.android.data.profile.MaxAction
import ru.dorvolia.android.data.profile.RecurringAction
import ru.dorvolia.android.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class CabinetViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Built for each test instance, and JUnit makes one instance per test, so every test signs in
     * anew with runBlocking during construction and is signed out by signOut.
     */
    private val auth = AuthSessionManager(AuthApi(), SecureSessionStore(app), PersistedOAuthFlowGuard(app))
        .also { runBlocking { it.login("demo@example.com", "demo12345") } }
    /**
     * Constructed after the login above, so it starts with an authenticated session.
     */
    private val cabinet = CabinetViewModel(auth)

    @After
    fun signOut() = runBlocking { auth.logout() }

    /**
     * Pumps the main looper until the condition holds; the timeout message carries the current
     * state for diagnosing a stuck wait.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out: ${cabinet.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Reified so that the wait can check the panel's data type: a panel that is still loading or
     * holds another type keeps it waiting.
     */
    private inline fun <reified T : CabinetData> open(section: CabinetSection): T {
        cabinet.select(section)
        waitFor { cabinet.state.value.panels[section]?.data is T }
        return cabinet.state.value.panels[section]!!.data as T
    }

    /** Runs a command, waits for its notice and the reload of the section, returns the notice. */
    private inline fun <reified T : CabinetData> run(command: CabinetCommand, section: CabinetSection): Pair<String, T> {
        // Both conditions are needed, because a finished command alone does not mean the section's
        // reload has completed. notice!! fails if the command left no notice.
        cabinet.execute(command)
        waitFor { !cabinet.state.value.commandBusy && cabinet.state.value.panels[section]?.loading == false }
        return cabinet.state.value.notice!! to cabinet.state.value.panels[section]!!.data as T
    }

    @Test
    fun donationsShowTheListAndTotal() {
        val donations = open<CabinetDonations>(CabinetSection.DONATIONS)
        // Items 9 and 11 must be present, count and total must match the loaded items, and hasMore
        // false means the whole list came in one page.
        assertTrue(donations.items.map { it.id }.containsAll(listOf(9L, 11L)))
        assertEquals(donations.items.size, donations.count)
        assertEquals(donations.items.sumOf { it.amount }, donations.totalAmount, 0.0)
        assertFalse(donations.hasMore)
    }

    @Test
    fun subscriptionCancelResumeAmountAndPeriod() {
        // Kept so that amount and period can be restored at the end.
        val before = open<CabinetSubscriptions>(CabinetSection.SUBSCRIPTIONS).items.single { it.id == 71L }
        assertTrue(before.active)
        val s = CabinetSection.SUBSCRIPTIONS
        // Declared with var so the same names can take later results.
        var (notice, data) = run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.CANCEL), s)
        assertEquals("Регулярное пожертвование отменено.", notice)
        assertFalse(data.items.single { it.id == 71L }.active)
        // Cancelling again: the server answers success=false, shown as an error.
        notice = run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.CANCEL), s).first
        // A second cancel is refused, and the refusal reaches the notice.
        assertEquals("Подписка уже отменена. Обновите данные перед повторным действием.", notice)
        data = run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.REACTIVATE), s).second
        assertTrue(data.items.single { it.id == 71L }.active)
        // Each change is checked in the reloaded section data.
        data = run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.AMOUNT, amount = 1500), s).second
        assertEquals(1500.0, data.items.single { it.id == 71L }.amount, 0.0)
        data = run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.PERIOD, period = "every6Months"), s).second
        assertEquals("every6Months", data.items.single { it.id == 71L }.period)
        // Restore the stand-in's data for other tests.
        run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.AMOUNT, amount = before.amount.toLong()), s)
        run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.PERIOD, period = before.period), s)
    }

    @Test
    fun amountOutsideTheRangeAndUnknownPeriodAreRefused() {
        open<CabinetSubscriptions>(CabinetSection.SUBSCRIPTIONS)
        val s = CabinetSection.SUBSCRIPTIONS
        // 0 and 1_000_000 lie just outside the accepted range of 1 to 999 999, and both get the
        // same refusal.
        for (amount in listOf(0L, 1_000_000L)) {
            val notice = run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.AMOUNT, amount = amount), s).first
            assertEquals("Сумма от 1 до 999 999 ₽. Обновите данные перед повторным действием.", notice)
        }
        val notice = run<CabinetSubscriptions>(CabinetCommand.Recurring(71, RecurringAction.PERIOD, period = "weekly"), s).first
        assertEquals("Выберите период. Обновите данные перед повторным действием.", notice)
        // None of the refused commands changed the stored amount, which is still 1000.
        assertEquals(1000.0, cabinet.state.value.panels[s]!!.data.let { it as CabinetSubscriptions }.items.single { it.id == 71L }.amount, 0.0)
    }

    @Test
    fun mailingChannelsAndMaxBot() {
        val mailings = open<CabinetMailings>(CabinetSection.MAILINGS)
        // Mailing 2 starts with email off.
        assertFalse(mailings.items.single { it.id == 2L }.emailActive)
        var (notice, data) = run<CabinetMailings>(CabinetCommand.Mailing(2, "email", true), CabinetSection.MAILINGS)
        assertEquals("Письма включены.", notice)
        assertTrue(data.items.single { it.id == 2L }.emailActive)
        // After email is turned on, the reloaded data also lists a delivery for this mailing.
        assertTrue(data.deliveries.any { it.mailingTitle == "Чтение на неделю" })
        // The messenger channel cannot be turned on before the bot is linked.
        notice = run<CabinetMailings>(CabinetCommand.Mailing(2, "max_messenger", true), CabinetSection.MAILINGS).first
        assertEquals("Сначала подключите Макс. Обновите данные перед повторным действием.", notice)
        // Turning email off again restores the starting state.
        data = run<CabinetMailings>(CabinetCommand.Mailing(2, "email", false), CabinetSection.MAILINGS).second
        assertFalse(data.items.single { it.id == 2L }.emailActive)

        val max = open<CabinetMax>(CabinetSection.MAX)
        assertFalse(max.linked)
        assertEquals(listOf("news"), max.topics)
        val m = CabinetSection.MAX
        // The duplicate is dropped, so three requested topics are saved as two.
        assertEquals("Темы сохранены.", run<CabinetMax>(CabinetCommand.Topics(listOf("media", "news", "media")), m).first)
        assertEquals(listOf("media", "news"), (cabinet.state.value.panels[m]!!.data as CabinetMax).topics)
        // A test message is refused while the bot is not linked.
        assertEquals("Макс не подключён. Обновите данные перед повторным действием.", run<CabinetMax>(CabinetCommand.Max(MaxAction.TEST), m).first)
        // Linking leaves the account pending and sets a launch URL for the bot instead of linking
        // at once.
        val (linkNotice, linking) = run<CabinetMax>(CabinetCommand.Max(MaxAction.LINK), m)
        assertEquals("Откройте бота и нажмите «Старт».", linkNotice)
        assertTrue(linking.pending)
        assertTrue(cabinet.state.value.launchUrl!!.startsWith("https://max.example/bot?start="))
        // Unlinking clears the pending link.
        assertFalse(run<CabinetMax>(CabinetCommand.Max(MaxAction.UNLINK), m).second.pending)
        // Restores the single starting topic.
        run<CabinetMax>(CabinetCommand.Topics(listOf("news")), m)
    }
}
