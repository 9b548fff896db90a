/*
 * Tests the player end to end on the running application. Each test binds a newly created
 * PlaybackService and reaches its ExoPlayer through the service's single media session. It then
 * acts through app.playback, the Compose player screens or MainActivity. Time passes only as the
 * tests pump the main looper: play moves the looper's clock on in 100 ms steps so tracks really
 * play, and awaitMain runs only tasks already due. io runs suspend store and network calls on
 * Dispatchers.IO while the looper keeps turning. Saved positions are in seconds (75 here), which
 * the player reports as 75_000 ms and the resume dialog shows as 1:15.
 */
package ru.dorvolia.android.ui.player

import android.app.Activity
import android.app.Notification
import android.app.PictureInPictureParams
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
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
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.media3.common.MediaItem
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import ru.dorvolia.analytics.AnalyticsDriver
import ru.dorvolia.analytics.AppAnalytics
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.MainActivity
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.player.FilePosition
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackService
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.testing.AppTestRunner
import ru.dorvolia.android.ui.navigation.SiteDestination
import ru.dorvolia.android.ui.navigation.SiteLinks
import ru.dorvolia.android.ui.theme.DorvoliaTheme

/**
 * The player (its resume dialog, queue and controls, video picture-in-picture) on the real application and its
 * PlaybackService against the backend stand-in. The stand-in's tracks are one-second WAV tones:
 * their PCM goes to Robolectric's audio track without a codec, so playback really runs as the main
 * looper's clock is moved on.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class PlayerJobsTest {
    /**
     * The application under test: app.playback is the client the tests play through, and its
     * stores are read back with io.
     */
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()
    /**
     * Set by bindPlayer before each test and again by restartService, so player always reads from
     * the current instance, and releasePlayer destroys whichever instance is current.
     */
    private lateinit var service: ServiceController<PlaybackService>
    /**
     * Applied only through the RuleChain below, so it starts its activity only after the
     * registration there.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The test host activity is not in the app's manifest; it is registered before the rule starts it.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // Registration happens at evaluation time inside the outer statement, so it comes
            // before the compose rule's own evaluate, which launches the activity.
            override fun evaluate() {
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(compose)

    /** TestBackend.bindPlaybackService, keeping the service so it is destroyed after each test. */
    @Before fun bindPlayer() {
        // The action is the one MediaSessionService answers binds for, and the same intent goes to
        // onBind below so that the service returns its session binder.
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(app, PlaybackService::class.java)
        // create() runs only onCreate, and no onStartCommand is delivered.
        service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        // Robolectric then answers the app's bindService for this component with that binder,
        // which is how app.playback's controller reaches this particular instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
    }

    /**
     * Without this, each test would leave a live service and player behind.
     */
    @After fun releasePlayer() { service.destroy() }

    /** The service ends, as with the app's process, and a new instance starts. */
    private fun restartService() {
        // The old session goes first, then bindPlayer builds a second service and registers its
        // binder in place of the old one.
        service.destroy()
        bindPlayer()
    }

    /** The ExoPlayer inside the service, as its media session holds it. */
    private val player: Player get() = service.get().sessions.single().player

    /**
     * Fetches work 1 off the main thread. A non-Success result fails with a ClassCastException and
     * a work without audio with a NullPointerException, so either fails the test at once. Its
     * tracks carry the ids 101 and 102 that later tests expect.
     */
    private fun audioQueue(): PlaybackQueue = (io { WorkApi().get(1) } as ApiResult.Success).value.audio!!

    @Test
    fun theServicePlaysTheQueueOnWithAMediaNotification() {
        val queue = audioQueue()
        assertTrue(io { app.playback.play(queue) })
        // Pumps the main looper until the service's player has the queue's first track as its
        // current item.
        awaitMain { player.currentMediaItem?.mediaId == queue.tracks[0].id }
        assertTrue(player.playWhenReady)
        // The first second-long track plays to its end and the second one follows, in the notification too.
        play { player.currentMediaItemIndex == 1 && player.isPlaying && notificationTitle() == queue.tracks[1].title }
    }

    @Test
    fun aSavedPositionAsksWhetherToContinueFromItOrStartOver() {
        val queue = audioQueue()
        // A position saved for each track (the server's duration keeps it from the short-audio rule).
        for (track in queue.tracks) app.savePlaybackPosition("guest", track, FilePosition(75, 1800, false, true, System.currentTimeMillis(), "1", "audio"))
        // Reads each track's stored position back until all show 75 seconds; io inside the
        // condition runs each load off the main thread.
        awaitMain { queue.tracks.all { io { app.playbackStore.loadPosition("guest", it) }?.time == 75L } }
        // setup() takes MainActivity through create, start and resume.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The navigator is used with !! below, so the test waits until it has been set.
        awaitMain { SiteLinks.nativeNavigator != null }
        compose.mainClock.advanceTimeBy(4_000)
        // Opens work 1, the same work audioQueue loaded, so its tracks' play buttons are the ones
        // searched for below.
        SiteLinks.nativeNavigator!!(SiteDestination.Work(1))
        // Records the player position at each PLAYLIST_CHANGED transition, that is, each time a
        // play replaces the queue: 0 means the track started over and 75_000 means it resumed.
        val starts = mutableListOf<Long>()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) starts += player.currentPosition
            }
        })
        // Track 1 gets the start-over answer and track 0 the continue answer, so the recorded
        // starts must come out as 0 and then 75_000, in that order.
        for ((track, answer) in listOf(queue.tracks[1] to "Сначала", queue.tracks[0] to "Продолжить")) {
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("Воспроизвести ${track.title}").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("Воспроизвести ${track.title}").performClick()
            // The dialog shows the saved 75 seconds as 1:15, so waiting on it confirms the saved
            // position was found for this track.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Файл уже запускался. Продолжить с 1:15?").fetchSemanticsNodes().isNotEmpty() }
            // Restricted to nodes under a dialog, so a control with the same label elsewhere on
            // the page is not clicked instead.
            compose.onNode(hasText(answer) and hasAnyAncestor(isDialog())).performClick()
            // Waits until the player has moved to the clicked track, so its transition has been
            // recorded before collapsing.
            awaitMain { player.currentMediaItem?.mediaId == track.id }
            // Collapses the player before the next iteration looks for the other track's play
            // button.
            compose.onNodeWithContentDescription("Свернуть").performClick()
        }
        assertEquals(listOf(0L, 75_000L), starts)
        // Runs the rest of MainActivity's lifecycle so that it does not outlive the test.
        main.pause().stop().destroy()
    }

    @Test
    fun anItemLeftBeforeItsSavedPositionIsRestoredKeepsThatPosition() {
        val queue = audioQueue()
        for (track in queue.tracks) app.savePlaybackPosition("guest", track, FilePosition(75, 1800, false, true, System.currentTimeMillis(), "1", "audio"))
        awaitMain { queue.tracks.all { io { app.playbackStore.loadPosition("guest", it) }?.time == 75L } }
        assertTrue(io { app.playback.play(queue) })
        awaitMain { player.currentMediaItem?.mediaId == queue.tracks[0].id }
        // Paused, so that the one-second tracks do not play on by themselves meanwhile.
        player.pause()
        // The user skips to the second item and back at once, before its saved position has loaded.
        player.addListener(object : Player.Listener {
            // Fires for the skip below: jumping straight back to item 0 at position 0 models a
            // user who returns before item 1's saved position has loaded.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_SEEK && player.currentMediaItemIndex == 1) player.seekTo(0, 0)
            }
        })
        player.seekToNextMediaItem()
        // Waits one second of wall-clock time while pumping the looper, so that any position save
        // caused by the brief visit has run. Item 1 must still hold 75 seconds afterwards.
        val settled = System.currentTimeMillis() + 1_000
        awaitMain { System.currentTimeMillis() > settled }
        assertEquals(75L, io { app.playbackStore.loadPosition("guest", queue.tracks[1]) }?.time)
    }

    @Test
    fun miniPlayerShowsTheTrackAndExpandsToTheQueueWhoseControlsDriveThePlayer() {
        val queue = audioQueue()
        assertTrue(io { app.playback.play(queue) })
        // Paused right after starting so that the one-second tracks do not advance while the UI is
        // inspected.
        app.playback.pause()
        // Hosts both player forms under one local flag: clicking the mini-player swaps in the
        // expanded view, and onCollapse swaps back. Both read app.playback.state, so the UI
        // follows the service.
        compose.setContent {
            DorvoliaTheme {
                val state by app.playback.state.collectAsState()
                var expanded by remember { mutableStateOf(false) }
                if (expanded) ExpandedPlayer(state, app.playback, onCollapse = { expanded = false })
                else MiniPlayer(state, app.playback, onExpand = { expanded = true })
            }
        }
        // The state reaches the UI asynchronously, so the test waits for the first title before
        // asserting on the tagged node.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(queue.tracks[0].title).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("mini-player-title").assertTextEquals(queue.tracks[0].title).performClick()
        compose.onNodeWithText("Далее в очереди").assertExists()
        // The queue count for the two tracks of work 1.
        compose.onNodeWithText("2 файлов").assertExists()
        // Clicking a queue row moves the service's player to that index, which is checked on the
        // player itself.
        compose.onNodeWithText(queue.tracks[1].title).performClick()
        awaitMain { player.currentMediaItemIndex == 1 }
        // Opens the speed choice from the current 1.0× label and picks 1.5×.
        compose.onNodeWithText("1.0×").performClick()
        compose.onNodeWithText("1.5×").performClick()
        awaitMain { player.playbackParameters.speed == 1.5f }
        // The repeat button goes from off to repeat-all. The player is checked first, then
        // app.playback.state, because the button's description comes from that state and changes
        // only once the state catches up.
        compose.onNodeWithContentDescription("Повтор выключен").performClick()
        awaitMain { player.repeatMode == Player.REPEAT_MODE_ALL }
        compose.waitUntil(5_000) { app.playback.state.value.repeatMode == Player.REPEAT_MODE_ALL }
        compose.onNodeWithContentDescription("Повтор всего плейлиста").assertExists()
    }

    @Test
    fun videoFillZoomsThePictureAndAPinchFitsItAgain() {
        // Built directly and never handed to the service: the screen gets it only through the
        // PlaybackUiState below.
        val video = PlaybackTrack("v201", 201, "video", "Выпуск 1. Дорога к монастырю", "https://cdn.example/201.wav", "2", "Жизнь Предания", null, null, 60)
        compose.setContent { DorvoliaTheme { VideoPlayerScreen(PlaybackUiState(tracks = listOf(video)), app.playback, onCollapse = {}) } }
        // The fill choice is held in app.videoDisplay, where the test reads it back.
        compose.onNodeWithContentDescription("Заполнить экран видео").performClick()
        awaitMain { app.videoDisplay.fillScreen.value }
        compose.onNodeWithContentDescription("Вписать видео целиком").assertExists()
        // The fill flag must reach the embedded PlayerView as the ZOOM resize mode; the view is
        // found by walking the host activity's view tree.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView(compose.activity.window.decorView)!!.resizeMode)
        // Two fingers on one horizontal line at 30% of the height move from 40% of the width
        // either side of the centre to 5%, an inward pinch. On a root 1000 px wide, they go from
        // x=100 and x=900 to x=450 and x=550.
        compose.onRoot().performTouchInput {
            val (y, far, near) = Triple(height * 0.3f, width * 0.4f, width * 0.05f)
            pinch(Offset(centerX - far, y), Offset(centerX - near, y), Offset(centerX + far, y), Offset(centerX + near, y))
        }
        awaitMain { !app.videoDisplay.fillScreen.value }
        // Lets the recomposition after the flag clears reach the view before its resize mode is
        // read.
        compose.waitForIdle()
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView(compose.activity.window.decorView)!!.resizeMode)
    }

    @Test
    fun eachTrackStartAndEndIsReportedToAnalytics() {
        val reported = mutableListOf<String>()
        // Records only player_state events, as "action content_id", so other analytics events stay
        // out of the expected list.
        val driver = object : AnalyticsDriver {
            override fun activate() = Unit
            override fun setSendingEnabled(enabled: Boolean) = Unit
            override fun report(name: String, attributes: Map<String, Any>) {
                if (name == "player_state") reported += "${attributes["action"]} ${attributes["content_id"]}"
            }
        }
        // Installed before playback starts, so the first track's play event is already caught.
        AppTelemetry.install(AppAnalytics(driver, allowedInBuild = true).apply { setEnabled(true) })
        val queue = audioQueue()
        assertTrue(io { app.playback.play(queue) })
        // Plays both one-second tracks until the player reaches its ended state.
        play { player.playbackState == Player.STATE_ENDED }
        // One play and one complete event per track, in playback order, for ids 101 and 102.
        assertEquals(listOf("play 101", "complete 101", "play 102", "complete 102"), reported)
    }

    @Test
    @Config(shadows = [PipParamsShadow::class])
    fun aPlayingVideoOffersPictureInPictureShowsOnlyTheVideoThereAndPausesWhenDismissed() {
        // Makes the device report picture-in-picture support.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits until MainActivity has set its content, so the activity's UI exists before a video
        // is played.
        awaitMain { main.get().findViewById<ViewGroup>(android.R.id.content).childCount > 0 }
        compose.mainClock.advanceTimeBy(4_000)
        // Plays the video queue of work 2; a failed fetch or a missing video queue fails the test
        // here.
        assertTrue(io { app.playback.play((WorkApi().get(2) as ApiResult.Success).value.video!!) })
        // The shadow has kept the last params the activity passed, and auto-enter turned on shows
        // that the activity offers PiP for the playing video.
        awaitMain { Shadow.extract<PipParamsShadow>(main.get()).params?.isAutoEnterEnabled == true }
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("mini-player-title").fetchSemanticsNodes().isNotEmpty() }
        // Compose tests see only resumed windows, so PiP is reported before the pause that comes with it.
        main.get().onPictureInPictureModeChanged(true, Configuration())
        // In PiP the mini-player disappears and, as the next check shows, so does the collapse
        // control, while the PlayerView stays in the activity.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("mini-player-title").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithContentDescription("Свернуть видео").assertDoesNotExist()
        assertTrue(playerView(main.get().window.decorView) != null)
        // Entering PiP alone does not pause playback.
        assertTrue(player.playWhenReady)
        // The PiP window is dismissed: PiP ends while paused, then the activity stops.
        main.pause()
        main.get().onPictureInPictureModeChanged(false, Configuration())
        main.stop()
        // Playback is expected to pause only after PiP has ended and the activity has stopped.
        awaitMain { !player.playWhenReady }
    }

    @Test
    fun aNewServiceRestoresTheStoredQueuePausedAtTheStoredPosition() {
        // Half-hour chapters whose files stay unloaded, so the position is not cut to a one-second file.
        val chapters = (1..2).map { PlaybackTrack("t$it", it.toLong(), "audio", "Глава $it", "https://cdn.example/$it.mp3", "90", "Книга", null, null, 1800) }
        // Index 1 marks the second chapter as current, which the store must return after the
        // restart.
        val queue = PlaybackQueue("work:90", "Книга", chapters, 1)
        val now = System.currentTimeMillis()
        // Stores the queue for the guest account under the store's current epoch.
        app.savePlaybackQueue("guest", queue, app.playbackStore.queueEpoch("guest"), now, 75, false)
        // The position for the current chapter: 75 seconds of 1800.
        app.savePlaybackPosition("guest", chapters[1], FilePosition(75, 1800, false, true, now, "90", "audio"))
        // Both writes must be readable before the old service is destroyed, so the new one starts
        // from them.
        awaitMain { io { app.playbackStore.loadQueue("guest")?.index == 1 && app.playbackStore.loadPosition("guest", chapters[1]) != null } }
        restartService()
        // The app's player client connects to the new service and shows the restored queue.
        awaitMain { app.playback.state.value.tracks.size == 2 }
        val state = app.playback.state.value
        // Index 1 at 75 seconds, which the player reports as 75_000 ms.
        assertEquals(1 to 75_000L, state.index to state.positionMs)
        // Restored but not playing: the new player waits paused.
        assertTrue(!player.playWhenReady)
    }

    @Test
    fun playingATrackRecordsItInHistoryAndTheQueueInTheAccountState() {
        val queue = audioQueue()
        assertTrue(io { app.playback.play(queue) })
        // History is checked only once the first track is actually playing.
        play { player.isPlaying }
        // Expects an AUDIO entry with id 1:101 and the first track's title.
        awaitMain { io { app.historyStore.list("guest") }.any { it.kind == HistoryKind.AUDIO && it.id == "1:101" && it.title == queue.tracks[0].title } }
        // The queue goes to the account state as it plays, with the speed a next play starts at.
        player.setPlaybackSpeed(1.5f)
        // A speed change made on the service's player must reach the guest's stored account state.
        awaitMain { io { app.accountState.speed("guest") } == 1.5f }
    }

    /**
     * notificationTitle reads the title extra of the service's last foreground notification, or
     * null when the service has posted none.
     */
    @Suppress("DEPRECATION")
    private fun notificationTitle(): String? =
        shadowOf(service.get()).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * Depth-first search of the view tree that returns the first PlayerView in child order, or
     * null when there is none.
     */
    private fun playerView(view: View): PlayerView? = when (view) {
        is PlayerView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { playerView(view.getChildAt(it)) }
        else -> null
    }
}

/** Keeps the PiP params the activity hands to the system, which Robolectric drops. */
@Implements(Activity::class)
class PipParamsShadow : ShadowActivity() {
    /**
     * Null until the activity first sets params; each later call replaces the value.
     */
    var params: PictureInPictureParams? = null

    @Implementation
    fun setPictureInPictureParams(params: PictureInPictureParams) { this.params = params }
}

/** Moves the main looper's clock on in steps of 100 ms (playback time) until [done] holds. */
private fun play(done: () -> Boolean) {
    // Gives up after 20 s of wall-clock time with an IllegalStateException, however far the looper
    // clock has moved.
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Moves the main looper's clock on 100 ms and runs whatever falls due, so a one-second
        // track takes about ten rounds to end. The sleep lets other threads progress in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** Runs [block] off the main thread while the main looper (where the app's scopes run) keeps turning. */
private fun <T> io(block: suspend () -> T): T {
    // Starts a fresh scope on Dispatchers.IO. The main looper is pumped until the job finishes, so
    // main-thread work that the block waits on still runs and the call does not hang.
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    awaitMain { job.isCompleted }
    // The job has already completed, so this returns its value at once or rethrows its exception.
    return runBlocking { job.await() }
}

/**
 * Unlike play, idle() runs only tasks already due and does not move the looper's clock on, so
 * delayed work and playback time stay where they are. The 20 s limit is wall-clock time.
 */
private fun awaitMain(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
