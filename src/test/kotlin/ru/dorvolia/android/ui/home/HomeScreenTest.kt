/*
 * Composes the home tab with a HomeViewModel against the app's default backend and checks that the
 * server blocks show, hero and vlog actions reach the right callbacks, topics appear and the
 * header opens search and the shortcuts. Each HomeScreen callback appends its own label to calls,
 * so one assertion checks both which callbacks fired and in what order. registerHostActivity,
 * defined here and also used by HomeJobsTest, has to run before the compose rule so the rule has
 * an activity to host the content.
 */
package ru.dorvolia.android.ui.home

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.motion.AppMotionPolicy
import ru.dorvolia.android.ui.motion.LocalAppMotionPolicy
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/** The home tab (HomeScreen with its view model on DorvoliaApplication) against the backend stand-in. */
@RunWith(AppTestRunner::class)
class HomeScreenTest {
    private val compose = createComposeRule()
    /**
     * The host activity is registered by the outer rule before the compose rule starts it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(registerHostActivity()).around(compose)
    private val calls = mutableListOf<String>()

    /**
     * Each callback logs a label of its own, and radio actions log the queue id and the index in
     * it.
     */
    private fun home(vm: HomeViewModel = HomeViewModel()): HomeViewModel {
        compose.setContent {
            // Decorative motion off, as with system animations off: the carousel does not run forever.
            DorvoliaTheme { CompositionLocalProvider(LocalAppMotionPolicy provides AppMotionPolicy(decorative = false)) {
                HomeScreen(
                    onOpenProfile = { calls += "profile" },
                    onOpenWork = { calls += "work:$it" },
                    onOpenSearch = { calls += "search" },
                    hasQueuedPlayback = false,
                    onOpenMine = { calls += "mine" },
                    onDownloads = { calls += "downloads" },
                    onDonate = { calls += "donate" },
                    onBible = { calls += "bible" },
                    onSettings = { calls += "settings" },
                    onOpenFund = { calls += "fund:$it" },
                    onNotifications = { calls += "notifications" },
                    onOpenSubscriptions = { calls += "subscriptions" },
                    onWorkAction = { id, action -> calls += "$action:$id" },
                    onReadWorkAction = { calls += "read:$it" },
                    onRadioWorkAction = { queue, index -> calls += "queue:${queue.id}:$index" },
                    homeViewModel = vm,
                )
            } }
        }
        return vm
    }

    /**
     * Waits up to 60 s, idling the main looper 100 ms per poll; by default it waits only for the
     * blocks, and tests pass a stricter condition when they need the slides or topics.
     */
    private fun HomeViewModel.awaitLoaded(ready: (HomeUiState) -> Boolean = { !it.blocksLoading }) =
        compose.waitUntil(60_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            state.value.connection == HomeConnection.ONLINE && ready(state.value)
        }

    /**
     * Unlike HomeJobsTest's scrollTo, prefetched nodes that are not laid out also count as matches
     * here.
     */
    private fun scrollTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher)
        return compose.onAllNodes(matcher).onFirst()
    }

    @Test
    fun homeShowsTheServerBlocks() {
        home().awaitLoaded()
        scrollTo(hasText("Медиатека")).assertExists()
        scrollTo(hasText("Библия")).assertExists()
        scrollTo(hasText("Блог")).assertExists()
        scrollTo(hasText("Тишина в большом городе")).assertExists()
    }

    @Test
    fun heroSlideActionPlaysItsWork() {
        // Slides load apart from the blocks, so this waits for them before reading the hero.
        home().awaitLoaded { it.slides.isNotEmpty() }
        compose.onNodeWithContentDescription("Слайд 1 из 4: Беседы").assertExists()
        // The first matching node in the tree is the hero slide's action, which starts work 1.
        compose.onAllNodesWithText("Слушать").onFirst().performClick()
        assertEquals(listOf("LISTEN:1"), calls)
    }

    @Test
    fun topicsShowUnderTheBibleBlock() {
        val vm = home()
        vm.awaitLoaded { it.topics.isNotEmpty() }
        val topic = vm.state.value.topics.first()
        scrollTo(hasText(topic.title)).assertExists()
    }

    @Test
    fun vlogEpisodePlaysAsTheWorksVideoQueue() {
        home().awaitLoaded()
        scrollTo(hasContentDescription("Смотреть выпуск"))
        compose.onAllNodesWithContentDescription("Смотреть выпуск").onFirst().performClick()
        // The vlog card's episode is index 0 of the queue with id "vlog:2:latest".
        assertEquals(listOf("queue:vlog:2:latest:0"), calls)
    }

    @Test
    fun headerOpensSearchAndShortcuts() {
        home().awaitLoaded()
        compose.onNodeWithContentDescription("Поиск по Преданию").performClick()
        compose.onNodeWithContentDescription("Скачанное").performClick()
        compose.onNodeWithContentDescription("Уведомления").performClick()
        compose.onNodeWithContentDescription("Профиль").performClick()
        // The header's buttons fire their callbacks in click order.
        assertEquals(listOf("search", "downloads", "notifications", "profile"), calls)
    }
}

/** The manifest names no ComponentActivity for createComposeRule to start; the test registers it. */
internal fun registerHostActivity() = object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
