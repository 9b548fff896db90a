/*
 * Renders a full-screen video player in Compose: a Media3 PlayerView is hosted in an AndroidView,
 * with gesture handling and auto-hiding controls layered over it. Playback state arrives as a
 * PlaybackUiState, and each user action goes to the PlaybackController, followed by reveal(),
 * which keeps the controls shown and restarts their hide timer. Window state is shared with the
 * hosting Activity: the immersive flag hides the system bars and forces sensor landscape. Leaving
 * the screen restores the bars and the orientation captured on first composition.
 * Picture-in-picture suppresses the controls, the drag offset, the queue sheet, window changes and
 * bounds reporting.
 */
package ru.dorvolia.android.ui.player

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackUiState
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.components.ForeignAgentBadge
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Draws nothing when there is no current item. onVideoBounds receives the player view's window
 * rectangle, rounded to whole pixels, while not in picture-in-picture, and an empty Rect when the
 * player binding is disposed.
 */
@Composable
fun VideoPlayerScreen(
    state: PlaybackUiState,
    controller: PlaybackController,
    onCollapse: () -> Unit,
    pictureInPicture: Boolean = false,
    onVideoBounds: (Rect) -> Unit = {}
) {
    // Returning here skips every remember below, so when current becomes null the chrome, queue
    // and drag state are dropped, the disposable effects run their onDispose, and all of it starts
    // fresh once an item appears again.
    val current = state.current ?: return
    val context = LocalContext.current
    // Null when the context is not an Activity; the window and orientation effects below then do
    // nothing.
    val activity = context as? Activity
    // The cast throws if the application object is not a DorvoliaApplication; videoDisplay
    // supplies the fillScreen flow read below and setFill.
    val settings = remember(context) {
        (context.applicationContext as DorvoliaApplication).videoDisplay
    }
    // One view per context, kept across recompositions; its built-in controller is off because
    // this screen draws its own controls, and the FIT mode set here is overwritten on every update
    // call.
    val playerView = remember(context) {
        PlayerView(context).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }
    // Keyed on the player, so switching players first runs onDispose for the old one, which
    // unbinds the view and reports an empty Rect, and only then binds the new player.
    DisposableEffect(state.player, playerView) {
        playerView.player = state.player
        onDispose {
            playerView.player = null
            onVideoBounds(Rect())
        }
    }

    // Keyed on current.id, so every new item starts with the controls shown.
    var chromeVisible by remember(current.id) { mutableStateOf(true) }
    // Only changes to this counter matter: each increment is a new key for the hide-timer effect,
    // which restarts it.
    var interactionTick by remember { mutableIntStateOf(0) }
    var showQueue by remember { mutableStateOf(false) }
    var seekFeedback by remember { mutableStateOf<String?>(null) }
    // -1f is the "no drag in progress" sentinel; keying on current.id drops a half-finished drag
    // when the item changes.
    var draggedFraction by remember(current.id) { mutableFloatStateOf(-1f) }
    // Compared with == true below, so a null value is treated as fit.
    val fillScreen by settings.fillScreen.collectAsState()
    var immersive by rememberSaveable { mutableStateOf(false) }
    // Saveable and computed once, so after immersive mode turns the screen to landscape the value
    // restored on recreation is still the original orientation rather than SENSOR_LANDSCAPE.
    val initialOrientation = rememberSaveable { activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED }
    val drag = rememberPlayerDragState(onCollapse)
    val scope = rememberCoroutineScope()

    // Reruns whenever immersive or picture-in-picture changes; in picture-in-picture, or while the
    // Activity is finishing, the window is left untouched.
    LaunchedEffect(activity, immersive, pictureInPicture) {
        if (pictureInPicture || activity == null || activity.isFinishing) return@LaunchedEffect
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (immersive) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
            activity.requestedOrientation = initialOrientation
        }
    }
    // Restores the bars and the captured orientation when the screen leaves composition, even if
    // it was left while immersive.
    DisposableEffect(activity, initialOrientation) {
        onDispose {
            activity?.let {
                WindowCompat.getInsetsController(it.window, it.window.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
                it.requestedOrientation = initialOrientation
            }
        }
    }

    fun setFill(fill: Boolean) {
        settings.setFill(fill)
    }

    // Every control calls this after acting, so any interaction pushes back the auto-hide.
    fun reveal() {
        chromeVisible = true
        interactionTick += 1
    }

    // Each key change cancels the pending delay and starts over. While paused the controls are
    // forced visible, so a tap that hides them is undone at once because that tap also bumps the
    // counter. With the queue open no timer runs. Example: playing, a tap at 0 s and another at 3
    // s make the controls hide at 8 s.
    LaunchedEffect(state.playing, interactionTick, showQueue) {
        if (!state.playing) {
            chromeVisible = true
        } else if (!showQueue) {
            delay(5_000)
            chromeVisible = false
        }
    }

    // Clears the message 750 ms after it changes; setting the same text again, such as two
    // right-side double taps in a row, is not a change, so the timer is not restarted.
    LaunchedEffect(seekFeedback) {
        if (seekFeedback != null) {
            delay(750)
            seekFeedback = null
        }
    }

    // Entering picture-in-picture closes the sheet and drops the message so neither is still
    // showing when the window returns to full size.
    LaunchedEffect(pictureInPicture) {
        if (pictureInPicture) {
            showQueue = false
            seekFeedback = null
        }
    }

    // A negative duration is clamped to 0, which gives progress 0 and disables the slider.
    // Example: position 30,000 of 120,000 ms gives 0.25; a position past the end is clamped to 1.
    val duration = state.durationMs.coerceAtLeast(0L)
    val progress = if (duration > 0L) (state.positionMs.toFloat() / duration).coerceIn(0f, 1f) else 0f
    val displayFraction = if (draggedFraction >= 0f) draggedFraction else progress
    // While dragging, the time label follows the thumb: 0.5 of 120,000 ms shows 60,000 ms.
    val displayPosition = if (draggedFraction >= 0f) (duration * draggedFraction).toLong() else state.positionMs

    // The drag offset moves the whole screen unless in picture-in-picture. end and cancel receive
    // the pointer scope and run in the screen's coroutine scope because the drag callbacks
    // themselves cannot suspend.
    Box(Modifier
        .fillMaxSize()
        .graphicsLayer { translationY = if (pictureInPicture) 0f else drag.offsetPx }
        .background(Color.Black)
        .pointerInput(drag) {
            detectVerticalDragGestures(
                onVerticalDrag = { _, amount -> drag.consume(amount) },
                onDragEnd = { scope.launch { drag.end(this@pointerInput) } },
                onDragCancel = { scope.launch { drag.cancel(this@pointerInput) } }
            )
        }, contentAlignment = Alignment.TopStart) {
        // The factory returns the remembered view, so the same PlayerView instance stays attached.
        // Bounds are reported after each layout pass, with a left edge of 10.6 px rounded to 11.
        AndroidView(factory = { playerView }, modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coordinates ->
                if (!pictureInPicture) {
                    val rectangle = coordinates.boundsInWindow()
                    onVideoBounds(Rect(rectangle.left.roundToInt(), rectangle.top.roundToInt(), rectangle.right.roundToInt(), rectangle.bottom.roundToInt()))
                }
            }, update = {
            it.keepScreenOn = state.playing && !pictureInPicture
            it.resizeMode = if (fillScreen == true && !pictureInPicture) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
        })
        // A transparent overlay over the video that takes pinch and tap input; both detectors
        // restart when the item changes.
        Box(Modifier
            .fillMaxSize()
            .pointerInput(current.id) {
                // Pinch switches between filling the screen and fitting the whole frame
                detectTransformGestures { _, _, zoom, _ ->
                    if (zoom != 1f) {
                        // Evaluated on every pinch frame, so a pinch that widens and then narrows
                        // ends on fit.
                        setFill(zoom > 1f)
                        reveal()
                    }
                }
            }
            .pointerInput(current.id) {
            // The left half skips back and the rest skips forward: on a 1080 px width, x 539 goes
            // back and x 540 goes forward. Because a double-tap handler is set, a single tap is
            // reported only after the double-tap timeout.
            detectTapGestures(onDoubleTap = { offset ->
                if (offset.x < size.width / 2f) {
                    controller.skipBy(-10_000L)
                    seekFeedback = "−10 с"
                } else {
                    controller.skipBy(10_000L)
                    seekFeedback = "+10 с"
                }
                reveal()
            }, onTap = { chromeVisible = !chromeVisible; interactionTick += 1 })
        })

        // Hidden in picture-in-picture even if a message is pending.
        val feedback = seekFeedback.takeUnless { pictureInPicture }
        if (feedback != null) {
            Surface(Modifier
                .align(Alignment.Center)
                .padding(bottom = 145.dp), shape = RoundedCornerShape(18.dp), color = Color.Black.copy(alpha = .67f)) {
                Text(feedback, modifier = Modifier.padding(horizontal = 19.dp, vertical = 11.dp), color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            }
        }

        // The gradient darkens the top 160 dp so the white title and icons stay readable over
        // bright video.
        if (chromeVisible && !pictureInPicture) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .align(Alignment.TopCenter)
                    .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = .78f), Color.Transparent)))
            )
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onCollapse) { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Свернуть видео", tint = Color.White) }
                Column(Modifier.weight(1f)) {
                    Text(current.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(current.workTitle, color = Color.White.copy(alpha = .7f), maxLines = 1, fontSize = 12.sp, overflow = TextOverflow.Ellipsis)
                    ForeignAgentBadge(current.foreignAgentNotice)
                }
                PlayerFavorites(current, dark = true)
                // Toggles between fill and fit; a null setting counts as fit, so the first press
                // chooses fill.
                IconButton(onClick = { setFill(fillScreen != true); reveal() }) {
                    Icon(Icons.Filled.AspectRatio, contentDescription = if (fillScreen == true) "Вписать видео целиком" else "Заполнить экран видео", tint = Color.White)
                }
                // Flipping the flag reruns the window effect, which hides the bars and turns the
                // screen or restores both.
                IconButton(onClick = { immersive = !immersive; reveal() }) {
                    Icon(if (immersive) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen, contentDescription = if (immersive) "Выйти из полноэкранного режима" else "Полный экран", tint = Color.White)
                }
                // While the sheet is open the hide timer does not run.
                IconButton(onClick = { showQueue = true; reveal() }) { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "Плейлист", tint = Color.White) }
            }

            Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { controller.skipBy(-10_000L); reveal() }) { Icon(Icons.Filled.Replay10, contentDescription = "−10 с", tint = Color.White) }
                Surface(onClick = { controller.togglePlay(); reveal() }, shape = RoundedCornerShape(28.dp), color = Color.White.copy(alpha = .94f)) {
                    Box(Modifier.size(68.dp), contentAlignment = Alignment.Center) {
                        // While buffering, a spinner replaces the play/pause icon.
                        if (state.buffering) CircularProgressIndicator(Modifier.size(27.dp)) else Icon(if (state.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (state.playing) "Пауза" else "Играть", modifier = Modifier.size(35.dp))
                    }
                }
                IconButton(onClick = { controller.skipBy(10_000L); reveal() }) { Icon(Icons.Filled.Forward10, contentDescription = "+10 с", tint = Color.White) }
            }

            Column(
                Modifier.fillMaxWidth().align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .88f))))
                    .navigationBarsPadding().padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                // Dragging only moves the local fraction; the seek happens once on release.
                // Example: releasing at 0.25 of 200,000 ms seeks to 50,000 ms, after which the
                // sentinel is restored so the slider follows playback again.
                PlayerSeekSlider(
                    value = displayFraction,
                    onValueChange = { draggedFraction = it; reveal() },
                    onValueChangeFinished = {
                        if (duration > 0L && draggedFraction >= 0f) controller.seekTo((duration * draggedFraction).toLong())
                        draggedFraction = -1f
                        reveal()
                    },
                    enabled = duration > 0L,
                    onDarkSurface = true
                )
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(formatTime(displayPosition), color = Color.White, fontSize = 11.sp)
                    Text(formatTime(duration), color = Color.White.copy(alpha = .76f), fontSize = 11.sp)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    val multiple = state.tracks.size > 1
                    // Previous needs more than one track, while next asks the player, which also
                    // weighs repeat and shuffle mode; with no player it stays disabled.
                    val hasNext = state.player?.hasNextMediaItem() == true
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { controller.previous(); reveal() }, enabled = multiple, modifier = Modifier.size(38.dp)) { Icon(Icons.Filled.SkipPrevious, contentDescription = "Предыдущее видео", tint = if (multiple) Color.White else Color.Gray) }
                        // The index is zero-based, so index 0 of 5 tracks shows "1 / 5".
                        Text("${state.index + 1} / ${state.tracks.size}", color = Color.White.copy(alpha = .8f), fontSize = 11.sp)
                        IconButton(onClick = { controller.next(); reveal() }, enabled = hasNext, modifier = Modifier.size(38.dp)) { Icon(Icons.Filled.SkipNext, contentDescription = "Следующее видео", tint = if (hasNext) Color.White else Color.Gray) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PlaybackSpeedMenu(
                            speed = state.speed,
                            onSpeed = { controller.setSpeed(it); reveal() },
                            compact = true,
                            dark = true
                        )
                        // RepeatOne shows for single-item repeat and Repeat otherwise; light gray
                        // marks repeat as off.
                        IconButton(onClick = { controller.toggleRepeat(); reveal() }, modifier = Modifier.size(38.dp)) { Icon(if (state.repeatMode == Player.REPEAT_MODE_ONE) Icons.Filled.RepeatOne else Icons.Filled.Repeat, contentDescription = "Повтор", tint = if (state.repeatMode == Player.REPEAT_MODE_OFF) Color.LightGray else Color.White) }
                        PlaybackShuffleButton(
                            enabled = state.shuffle,
                            onToggle = { controller.toggleShuffle(); reveal() },
                            dark = true
                        )
                    }
                }
            }
        }
    }

    // Drawn outside the Box, so the sheet is not moved by the drag offset and is closed by the
    // picture-in-picture check.
    if (showQueue && !pictureInPicture) {
        AppBottomSheet(
            onDismissRequest = { showQueue = false },
            containerColor = Color.White,
            scrimColor = DorvoliaColors.sheetScrim
        ) {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                Text("Плейлист", fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(current.workTitle, color = Color.DarkGray, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                LazyColumn(Modifier.fillMaxWidth().height(420.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // Track ids must be unique within the list, since LazyColumn rejects duplicate
                    // keys.
                    itemsIndexed(state.tracks, key = { _, track -> track.id }) { index, track ->
                        val selected = index == state.index
                        // Choosing a track starts it, closes the sheet, and restarts the hide
                        // timer.
                        Surface(
                            onClick = {
                                controller.seekToTrack(index)
                                showQueue = false
                                reveal()
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = if (selected) Color.LightGray else Color.Transparent
                        ) {
                            Text(track.title, modifier = Modifier.padding(12.dp), fontWeight = if (selected) FontWeight.Bold else null, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
        }
    }
}

// Shows the video chrome and bumps the interaction counter, which restarts its hide timer.
internal fun MutableState<Boolean>.reveal(interaction: MutableIntState) {
    // Works on the state holders themselves, for code that has the MutableState objects instead of
    // the delegated variables used inside VideoPlayerScreen.
    value = true
    // The counter's value is never read for meaning; only the change matters, since effects keyed
    // on it restart.
    interaction.intValue += 1
}
