package ru.dorvolia.android.ui.player

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.media3.common.Player
import androidx.media3.session.MediaSessionService
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import ru.dorvolia.analytics.AnalyticsDriver
import ru.dorvolia.analytics.AppAnalytics
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackService
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/**
 * The player (F1–F3, F6) on the real application and its PlaybackService against the backend
 * stand-in. The stand-in's tracks are one-second WAV tones: their PCM goes to Robolectric's audio
 * track without a codec, so playback really runs as the main looper's clock is moved on.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class PlayerJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    private lateinit var service: ServiceController<PlaybackService>
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The test host activity is not in the app's manifest; it is registered before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    /** TestBackend.bindPlaybackService, keeping the service so it is destroyed after each test. */
    @Before fun bindPlayer() {
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
    }

    @After fun releasePlayer() { service.destroy() }

    /** The ExoPlayer inside the service, as its media session holds it. */
    private val player: Player get() = service.get().sessions.single().player

    private fun audioQueue(): PlaybackQueue = (io { WorkApi().get(1) } as ApiResult.Success).value.audio!!

    @Test
    fun theServicePlaysTheQueueOnWithAMediaNotification() {
        val queue = audioQueue()
        assertTrue(io { app.playback.play(queue) })
        awaitMain { player.currentMediaItem?.mediaId == queue.tracks[0].id }
        assertTrue(player.playWhenReady)
        // The first second-long track plays to its end and the second one follows, in the notification too.
        play { player.currentMediaItemIndex == 1 && player.isPlaying && notificationTitle() == queue.tracks[1].title }
    }

    @Test
    fun miniPlayerShowsTheTrackAndExpandsToTheQueueWhoseControlsDriveThePlayer() {
        val queue = audioQueue()
        assertTrue(io { app.playback.play(queue) })
        app.playback.pause()
        compose.setContent {
            DorvoliaTheme {
                val state by app.playback.state.collectAsState()
                var expanded by remember { mutableStateOf(false) }
                if (expanded) ExpandedPlayer(state, app.playback, onCollapse = { expanded = false })
                else MiniPlayer(state, app.playback, onExpand = { expanded = true })
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(queue.tracks[0].title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("mini-player-title").assertTextEquals(queue.tracks[0].title).performClick()
        compose.onNodeWithText("Далее в очереди").assertExists()
        compose.onNodeWithText("2 файлов").assertExists()
        compose.onNodeWithText(queue.tracks[1].title).performClick()
        awaitMain { player.currentMediaItemIndex == 1 }
        compose.onNodeWithText("1.0×").performClick()
        compose.onNodeWithText("1.5×").performClick()
        awaitMain { player.playbackParameters.speed == 1.5f }
        compose.onNodeWithContentDescription("Повтор выключен").performClick()
        awaitMain { player.repeatMode == Player.REPEAT_MODE_ALL }
        compose.waitUntil(5_000) { app.playback.state.value.repeatMode == Player.REPEAT_MODE_ALL }
        compose.onNodeWithContentDescription("Повтор всего плейлиста").assertExists()
    }

    @Test
    fun videoFillZoomsThePictureAndAPinchFitsItAgain() {
        val video = PlaybackTrack("v201", 201, "video", "Выпуск 1. Дорога к монастырю", "https://cdn.example/201.wav", "2", "Жизнь Предания", null, null, 60)
        compose.setContent { DorvoliaTheme { VideoPlayerScreen(PlaybackUiState(tracks = listOf(video)), app.playback, onCollapse = {}) } }
        compose.onNodeWithContentDescription("Заполнить экран видео").performClick()
        awaitMain { app.videoDisplay.fillScreen.value }
        compose.onNodeWithContentDescription("Вписать видео целиком").assertExists()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView(compose.activity.window.decorView)!!.resizeMode)
        compose.onRoot().performTouchInput {
            val (y, far, near) = Triple(height * 0.3f, width * 0.4f, width * 0.05f)
            pinch(Offset(centerX - far, y), Offset(centerX - near, y), Offset(centerX + far, y), Offset(centerX + near, y))
        }
        awaitMain { !app.videoDisplay.fillScreen.value }
        compose.waitForIdle()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView(compose.activity.window.decorView)!!.resizeMode)
    }

    @Test
    fun eachTrackStartAndEndIsReportedToAnalytics() {
        val reported = mutableListOf<String>()
        val driver = object : AnalyticsDriver {
            override fun activate() = Unit
            override fun setSendingEnabled(enabled: Boolean) = Unit
            override fun report(name: String, attributes: Map<String, Any>) {
                if (name == "player_state") reported += "${attributes["action"]} ${attributes["content_id"]}"
            }
        }
        AppTelemetry.install(AppAnalytics(driver, allowedInBuild = true).apply { setEnabled(true) })
        val queue = audioQueue()
        assertTrue(io { app.playback.play(queue) })
        play { player.playbackState == Player.STATE_ENDED }
        assertEquals(listOf("play 101", "complete 101", "play 102", "complete 102"), reported)
    }

    @Suppress("DEPRECATION")
    private fun notificationTitle(): String? =
        shadowOf(service.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun playerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }
}

/** Moves the main looper's clock on in steps of 100 ms (playback time) until [done] holds. */
private fun play(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Runs [block] off the main thread while the main looper (where the app's scopes run) keeps turning. */
private fun <T> io(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    awaitMain { job.isCompleted }
    return runBlocking { job.await() }
}

private fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
