/*
 * Renders the player UI: a mini bar that sits above the bottom of the screen, and an expanded
 * player that picks a video screen, a two-pane wide audio layout or a single-list compact audio
 * layout. Data only flows down from PlaybackUiState, and every user action goes back up through a
 * PlaybackController method reference. A slider drag is held locally as a fraction of the
 * duration, with -1 meaning no drag, and is turned into a seek only when the drag finishes. In the
 * compact layout a nested scroll connection turns pulling down at the top of the list into
 * dragging the whole sheet toward collapse.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.player.PlaybackController
import ru.dorvolia.android.player.PlaybackUiState
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Velocity
import ru.dorvolia.android.player.PlaybackTrack
import ru.dorvolia.android.ui.theme.DorvoliaColors
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.ui.components.ForeignAgentWarning
import ru.dorvolia.android.ui.theme.dorvoliaSerif
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.QueueMusic
import androidx.compose.ui.draw.clip
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import kotlin.math.abs
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.setValue
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.media3.common.Player
import ru.dorvolia.android.R
import ru.dorvolia.android.ui.components.foreignAgentMarked
import ru.dorvolia.android.ui.components.subtleFloatingShadow
import android.graphics.Rect
import androidx.compose.foundation.layout.BoxWithConstraints

/**
 * Bottom content padding that keeps screen content clear of the mini player. It mirrors
 * MiniPlayer's layout: 69 dp bottom padding, the card's 24 dp top padding, the 56 dp controls row,
 * and the title text. The title's part is 24 dp top plus 2 dp bottom padding plus a 19 sp line
 * height scaled by fontScale. At fontScale 1 that gives 45 dp, so 69 + 24 + 56 + 45 = 194 dp plus
 * the navigation bar inset. With no player, withoutPlayer is returned unchanged.
 */
@Composable
fun miniPlayerContentPadding(hasPlayer: Boolean, withoutPlayer: Dp): Dp {
    if (!hasPlayer) return withoutPlayer
    val density = LocalDensity.current
    // Height of the text-dependent part of the bar, scaled with the user's font size.
    val minimizedControlsHeight = (density.fontScale * 19f + 26f).dp
    // Added because MiniPlayer applies navigationBarsPadding, so the bar itself sits above this
    // inset.
    val bottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    return 69.dp + 24.dp + 56.dp + minimizedControlsHeight + bottom
}

/**
 * Shows nothing while there is no current track. It wires the controller's methods into
 * MiniPlayerBody and adds a swipe-up-to-expand gesture around the card, which is capped at 700 dp
 * wide.
 */
@Composable
fun MiniPlayer(
    state: PlaybackUiState,
    controller: PlaybackController,
    onExpand: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val current = state.current ?: return
    Column(
        modifier = modifier
            .navigationBarsPadding()
            .padding(start = 12.dp, end = 12.dp, bottom = 69.dp)
            .widthIn(max = 700.dp)
            .fillMaxWidth()
            .pointerInput(current.id) {
                // A swipe up over the bar expands the player.
                var total = 0f
                // Drag amounts are pixels, negative upward. A 50 px upward swipe ends with total
                // -50, which is below -35, so onExpand runs. Total is zeroed on every drag end, so
                // each gesture is judged on its own. Keying pointerInput on current.id restarts
                // the detector when the track changes.
                detectVerticalDragGestures(
                    onDragEnd = {
                        if (total < -35f) onExpand()
                        total = 0f
                    },
                    onVerticalDrag = { _, amount -> total += amount },
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The mini bar's previous button is bound to previousTrack, while the expanded transport's
        // skip-previous button calls previous; the two are separate controller methods.
        MiniPlayerBody(
            state = state,
            onExpand = onExpand,
            onPrevious = controller::previousTrack,
            onNext = controller::next,
            onTogglePlay = controller::togglePlay,
            onClose = controller::close,
            onSpeed = controller::setSpeed,
            onSeek = controller::seekTo,
        )
    }
}

/**
 * Single-column audio layout for narrow screens. The whole sheet is shifted by drag.offsetPx, and
 * its measured height is passed to drag.settle so the drag state knows how far collapsing has to
 * travel.
 */
@Composable
private fun CompactAudioPlayer(state: PlaybackUiState, controller: PlaybackController, onCollapse: () -> Unit) {
    val current = state.current ?: return
    // The drag state receives onCollapse. Its offsetPx, consume and settle members are driven only
    // by the nested scroll connection below.
    val drag = rememberPlayerDragState(onCollapse)
    val listState = rememberLazyListState()
    // Holds 1 until the first measurement; onSizeChanged keeps it at the Box's pixel height. It is
    // read as an Int when settling.
    val sheetHeight = remember { mutableFloatStateOf(1f) }
    // A downward drag while the list is scrolled to the top pulls the whole player down;
    // on release it settles either back open or collapsed.
    val nestedConnection = remember(listState, drag) {
        object : NestedScrollConnection {
            /**
             * Only delegates to the interface default; all sheet pulling happens in onPreScroll,
             * before the list scrolls.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
                super.onPostScroll(consumed, available, source)

            /**
             * Runs before the list sees the scroll, so it can take the delta first. It acts only
             * for direct user input, not fling-driven scrolling. It acts when the user pulls down
             * with the list at its top, or whenever the sheet is already displaced, so an upward
             * scroll first moves the sheet back before the list scrolls. The y that drag.consume
             * returns is reported as consumed, and the list scrolls only by the rest.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Both checks are needed: index 0 with a nonzero offset means the first item is
                // partly scrolled off, and pulling down must scroll the list rather than the
                // sheet.
                val atTop = listState.firstVisibleItemIndex == 0 &&
                    listState.firstVisibleItemScrollOffset == 0
                if (source == NestedScrollSource.UserInput &&
                    ((available.y > 0f && atTop) || drag.offsetPx > 0f)
                ) {
                    return Offset(0f, drag.consume(available.y))
                }
                return Offset.Zero
            }

            /**
             * If the sheet is displaced when the finger lifts, it is settled here. The whole
             * velocity is then returned as consumed, so the list does not also fling.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (drag.offsetPx <= 0f) return Velocity.Zero
                drag.settle(sheetHeight.floatValue.toInt())
                return available
            }

            /**
             * Second chance to settle after the list's own fling ends while the sheet is still
             * displaced. Returning zero claims no velocity.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                if (drag.offsetPx > 0f) drag.settle(sheetHeight.floatValue.toInt())
                return Velocity.Zero
            }
        }
    }
    // graphicsLayer translation moves only the drawing and does not change layout. onSizeChanged
    // therefore reports the untranslated sheet height, whatever the current drag offset is.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { translationY = drag.offsetPx }
            .onSizeChanged { sheetHeight.floatValue = it.height.toFloat() }
            .nestedScroll(nestedConnection)
            .background(DorvoliaColors.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Width is capped at 780 dp and centred, so on wider compact screens the content keeps a
        // readable column.
        LazyColumn(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 780.dp)
                .align(Alignment.TopCenter),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            compactAudioPlayerContent(state, onCollapse, current, controller)
        }
    }
}

// Builds the compact audio player's lazy list: the header row, the artwork, the track
// details, the transport controls, the queue heading and the queue items.
private fun LazyListScope.compactAudioPlayerContent(
    state: PlaybackUiState,
    onCollapse: () -> Unit,
    track: PlaybackTrack,
    controller: PlaybackController,
) {
    // Every item has a fixed string key, so items keep their identity and state across
    // recompositions and queue changes.
    item(key = "top") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onCollapse) {
                // Collapses the expanded player through onCollapse; closing playback is the
                // separate button at the end of the row.
                Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = "Свернуть")
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    if (track.isVideo) "СМОТРЕТЬ" else "СЛУШАТЬ",
                    color = DorvoliaColors.muted,
                    fontSize = 10.sp,
                    letterSpacing = 1.2.sp,
                )
                Text(
                    track.workTitle,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            PlayerFavorites(track = track)
            IconButton(onClick = controller::close) {
                Icon(Icons.Rounded.Close, contentDescription = "Закрыть")
            }
        }
    }

    item(key = "art") {
        SwipeArtwork(
            track = track,
            state = state,
            controller = controller,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 38.dp)
                .aspectRatio(1f),
        )
    }

    item(key = "details") {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                track.title,
                color = DorvoliaColors.ink,
                fontSize = 25.sp,
                fontFamily = dorvoliaSerif,
                lineHeight = 30.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Falls back to the work title when the track has no artist.
            Text(track.artist ?: track.workTitle, color = DorvoliaColors.muted, fontSize = 13.sp)
            // Shown under the artist line with the track's foreignAgentNotice; the expanded wide
            // layout does the same.
            ForeignAgentWarning(track.foreignAgentNotice)
        }
    }

    item(key = "transport") {
        PlayerTransport(state = state, controller = controller)
    }

    item(key = "queue-title") {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("Далее в очереди", color = DorvoliaColors.ink, style = MaterialTheme.typography.titleLarge)
            // Counts the whole queue, including the current track.
            Text("${state.tracks.size} файлов", color = DorvoliaColors.muted, fontSize = 12.sp)
        }
    }

    // Track ids are the keys, so they must be unique within the queue, because LazyColumn rejects
    // duplicate keys. A row is highlighted when its position equals state.index. The click lambda
    // is remembered per controller and index, so tapping the third row (shown as 3) always calls
    // seekToTrack(2).
    itemsIndexed(state.tracks, key = { _, queued -> queued.id }) { index, queued ->
        QueueRow(index, queued, index == state.index, remember(controller, index) { { controller.seekToTrack(index) } })
    }

    // Trailing space so the last queue row can scroll clear of the screen edge.
    item(key = "bottom") {
        Spacer(Modifier.height(28.dp))
    }
}

/**
 * Two-pane audio layout used from 840 dp wide. The left pane (weight .95) is a scrolling list with
 * header, cover, details and transport. The right pane (weight 1.05) is a rounded playlist panel
 * with its own list. Unlike the compact list, rows are highlighted by comparing track ids with the
 * current track rather than by index.
 */
@Composable
private fun WideAudioPlayer(state: PlaybackUiState, controller: PlaybackController, onCollapse: () -> Unit) {
    val current = state.current ?: return
    Row(
        Modifier.fillMaxSize().background(DorvoliaColors.background).statusBarsPadding().padding(horizontal = 28.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        LazyColumn(
            Modifier.weight(.95f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            item(key = "controls") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onCollapse) { Icon(Icons.Outlined.KeyboardArrowDown, "Обычная страница", tint = DorvoliaColors.ink) }
                    Text(current.workTitle, Modifier.weight(1f), color = DorvoliaColors.ink, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    PlayerFavorites(current)
                    IconButton(controller::close) { Icon(Icons.Rounded.Close, "Закрыть", tint = DorvoliaColors.ink) }
                }
            }
            // A 1.45 aspect ratio makes the cover wider than tall here, unlike the square cover in
            // the compact layout.
            item(key = "cover") { SwipeArtwork(current, state, controller, Modifier.fillMaxWidth().aspectRatio(1.45f)) }
            item(key = "details") {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(current.title, color = DorvoliaColors.ink, fontFamily = dorvoliaSerif, fontSize = 25.sp, lineHeight = 29.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Text(current.artist ?: current.workTitle, color = DorvoliaColors.muted, fontSize = 13.sp, maxLines = 1)
                    ForeignAgentWarning(current.foreignAgentNotice)
                }
            }
            item(key = "transport") { PlayerTransport(state, controller) }
            // A Spacer with only navigationBarsPadding has a height equal to the navigation bar
            // inset, so the transport can scroll above it.
            item(key = "bottom") { Spacer(Modifier.navigationBarsPadding()) }
        }
        Column(
            Modifier.weight(1.05f).fillMaxHeight()
                .clip(RoundedCornerShape(24.dp))
                .background(DorvoliaColors.surface)
                .padding(vertical = 17.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(Modifier.padding(horizontal = 19.dp)) {
                Text("Плейлист", color = DorvoliaColors.ink, fontFamily = dorvoliaSerif, fontSize = 26.sp)
                Text("${state.tracks.size} файлов · ${current.workTitle}", color = DorvoliaColors.muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // weight(1f) lets the queue list take the panel height left after the heading and
            // scroll on its own, independent of the left pane.
            LazyColumn(
                Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                itemsIndexed(state.tracks, key = { _, track -> track.id }) { index, track ->
                    val selected = state.current?.id == track.id
                    QueueRow(index, track, selected, remember(controller, index) { { controller.seekToTrack(index) } })
                }
            }
        }
    }
}

// Draws the swipeable cover artwork; a horizontal drag past a fifth of the width
// switches to the next or previous track.
@Composable
private fun SwipeArtwork(track: PlaybackTrack, state: PlaybackUiState, controller: PlaybackController, modifier: Modifier) {
    // Both states are keyed on track.id, so switching tracks, by swipe or otherwise, starts the
    // new cover at offset 0 with no drag in progress.
    val dragOffset = remember(track.id) { mutableFloatStateOf(0f) }
    val dragging = remember(track.id) { mutableStateOf(false) }
    // While dragging, a 0 ms tween makes the cover follow the finger exactly. After release the
    // offset is set to 0 and the 220 ms tween glides the cover back.
    val animated by animateFloatAsState(
        targetValue = dragOffset.floatValue,
        animationSpec = tween(durationMillis = if (dragging.value) 0 else 220),
        label = "Сдвиг обложки",
    )
    AsyncImage(
        model = track.cover,
        contentDescription = "Обложка ${track.workTitle}",
        contentScale = ContentScale.Crop,
        alignment = Alignment.TopCenter,
        modifier = modifier
            .clip(RoundedCornerShape(26.dp))
            .graphicsLayer { translationX = animated }
            .pointerInput(track.id, state.index, state.tracks.size) {
                // Keys restart the detector when the track, the queue position or the queue length
                // changes. Example with a 1000 px wide cover: the threshold is 200 px. A drag
                // ending at -250 px calls next, one ending at +250 px calls previousTrack, and one
                // ending at +150 px does nothing. Every release snaps back to 0, and the offset is
                // clamped to plus or minus the width while dragging.
                detectHorizontalDragGestures(
                    onDragStart = { dragging.value = true },
                    onDragCancel = { dragging.value = false; dragOffset.floatValue = 0f },
                    onDragEnd = {
                        val threshold = size.width * 0.20f
                        if (abs(dragOffset.floatValue) > threshold) {
                            // Swiping left (negative offset) goes forward, matching a card pushed
                            // off to reveal the next one.
                            if (dragOffset.floatValue < 0f) controller.next() else controller.previousTrack()
                        }
                        dragging.value = false
                        dragOffset.floatValue = 0f
                    },
                    onHorizontalDrag = { change, amount ->
                        change.consume()
                        dragOffset.floatValue = (dragOffset.floatValue + amount)
                            .coerceIn(-size.width.toFloat(), size.width.toFloat())
                    },
                )
            }
            .background(DorvoliaColors.videoSurface),
    )
}

// Transport controls of the player overlay: the seek slider,
// the elapsed and total time labels, and the playback, skip, shuffle, speed and repeat buttons.
@Composable
private fun PlayerTransport(
    state: PlaybackUiState,
    controller: PlaybackController,
) {
    val currentId = state.current?.id
    // A negative duration is treated as 0, meaning unknown, which disables the slider and shows a
    // zero total.
    val durationMs = state.durationMs.coerceAtLeast(0L)
    // Example: position 30000 ms of 120000 ms gives 0.25. The fraction is clamped so a position
    // reported past the end still shows a full bar.
    val progress = if (durationMs > 0L) (state.positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
    // Slider position while the user drags; -1 means no drag in progress. Reset when the track changes.
    var dragProgress by remember(currentId) { mutableFloatStateOf(-1f) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // While dragging, the thumb shows the local drag fraction instead of playback progress, so
        // position updates do not fight the finger.
        PlayerSeekSlider(
            value = if (dragProgress >= 0f) dragProgress else progress,
            enabled = durationMs > 0L,
            onValueChange = { dragProgress = it },
            onValueChangeFinished = {
                if (durationMs > 0L) {
                    // Example: a 200000 ms track released at 0.5 seeks to 100000 ms.
                    controller.seekTo((durationMs * dragProgress).toLong())
                }
                dragProgress = -1f
            },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // During a drag the elapsed label previews the time under the thumb rather than the
            // playing position.
            val shownPosition = if (dragProgress >= 0f) (durationMs * dragProgress).toLong() else state.positionMs
            Text(
                formatTime(shownPosition),
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
            )
            Text(
                formatTime(durationMs),
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = controller::previous,
            ) {
                Icon(
                    imageVector = Icons.Filled.SkipPrevious,
                    contentDescription = "Предыдущий",
                    modifier = Modifier.size(27.dp),
                    tint = DorvoliaColors.muted,
                )
            }
            // Skips are relative, in milliseconds: 10 seconds back here and 10 seconds forward two
            // buttons later.
            IconButton(
                onClick = { controller.skipBy(-10_000L) },
            ) {
                Icon(
                    imageVector = Icons.Filled.Replay10,
                    contentDescription = "Назад на 10 секунд",
                    modifier = Modifier.size(29.dp),
                    tint = DorvoliaColors.muted,
                )
            }
            // The large gold button toggles playback. While buffering, a spinner replaces the
            // icon, but the button stays clickable.
            Surface(
                onClick = controller::togglePlay,
                shape = RoundedCornerShape(26.dp),
                color = DorvoliaColors.gold,
            ) {
                Box(
                    modifier = Modifier.size(66.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (state.buffering) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(27.dp),
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            imageVector = if (state.playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (state.playing) "Пауза" else "Играть",
                            modifier = Modifier.size(33.dp),
                        )
                    }
                }
            }
            IconButton(
                onClick = { controller.skipBy(10_000L) },
            ) {
                Icon(
                    imageVector = Icons.Filled.Forward10,
                    contentDescription = "Вперед на 10 секунд",
                    modifier = Modifier.size(29.dp),
                    tint = DorvoliaColors.muted,
                )
            }
            IconButton(
                onClick = controller::next,
            ) {
                Icon(
                    imageVector = Icons.Filled.SkipNext,
                    contentDescription = "Следующий",
                    modifier = Modifier.size(27.dp),
                    tint = DorvoliaColors.muted,
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PlaybackShuffleButton(
                enabled = state.shuffle,
                onToggle = controller::toggleShuffle,
            )
            PlaybackSpeedMenu(
                speed = state.speed,
                onSpeed = controller::setSpeed,
            )
            // The literal modes match media3's Player.REPEAT_MODE_OFF, REPEAT_MODE_ONE and
            // REPEAT_MODE_ALL (0, 1, 2); the mini player compares against those constants by name.
            // Mode 1 gets the repeat-one icon, and only mode 0 is drawn muted.
            IconButton(
                onClick = controller::toggleRepeat,
            ) {
                Icon(
                    imageVector = if (state.repeatMode == 1) Icons.Filled.RepeatOne else Icons.Filled.Repeat,
                    contentDescription = when (state.repeatMode) {
                        1 -> "Повтор текущего файла"
                        2 -> "Повтор всего плейлиста"
                        else -> "Повтор выключен"
                    },
                    tint = if (state.repeatMode == 0) DorvoliaColors.muted else DorvoliaColors.ink,
                )
            }
        }
    }
}

/**
 * One queue row: a numbered badge, the title, the duration when known, and the favourite control.
 * Outer padding comes before clip, so the highlight is inset 13 dp from the edges. clickable comes
 * after clip, so the ripple keeps the rounded shape. The inner padding comes after clickable, so
 * the padded area is also tappable.
 */
@Composable
internal fun QueueRow(
    index: Int,
    track: PlaybackTrack,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 13.dp, vertical = 0.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (selected) DorvoliaColors.goldSurface else DorvoliaColors.background,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(if (selected) DorvoliaColors.gold else DorvoliaColors.surface),
            contentAlignment = Alignment.Center,
        ) {
            // The badge is 1-based: index 0 shows "1".
            Text(
                (index + 1).toString(), color = if (selected) DorvoliaColors.onGold else DorvoliaColors.muted,
                fontSize = 11.sp, fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                track.title,
                color = DorvoliaColors.ink,
                fontSize = 15.sp,
                fontFamily = dorvoliaSerif,
                lineHeight = 18.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Duration is shown only when positive; seconds are multiplied by 1000 because
            // formatTime takes milliseconds.
            if (track.durationSeconds > 0L) Text(
                formatTime(track.durationSeconds * 1000L),
                color = DorvoliaColors.muted,
                fontSize = 10.sp,
            )
        }
        PlayerFavorites(track, file = true)
    }
}

/**
 * Formats milliseconds as m:ss, or h:mm:ss from one hour up. Partial seconds are truncated, and
 * negative input shows "0:00". Example: 3725000 ms is 3725 s and 62 minutes, giving "1:02:05".
 * 65000 ms gives "1:05", and 59999 ms gives "0:59".
 */
internal fun formatTime(ms: Long): String {
    val total = (ms.coerceAtLeast(0L) / 1000L)
    val minutes = total / 60L
    if (minutes >= 60L) return "%d:%02d:%02d".format(minutes / 60L, minutes % 60L, total % 60L)
    return "%d:%02d".format(minutes, total % 60L)
}

/**
 * The layout of the mini player card. It is an extension on BoxWithConstraintsScope so it can read
 * maxWidth and align the seek slider within the surrounding box. seekFraction is shared between
 * the slider and the timing labels, with any negative value meaning no drag.
 */
@Composable
internal fun BoxWithConstraintsScope.miniPlayerBodyContent(
    state: PlaybackUiState,
    progress: Float,
    durationMs: Long,
    seekFraction: MutableFloatState,
    onSeek: (Long) -> Unit,
    track: PlaybackTrack,
    onOpenCurrent: () -> Unit,
    onSetSpeed: (Float) -> Unit,
    onPrevious: () -> Unit,
    onTogglePlayPause: () -> Unit,
    onNext: () -> Unit,
    onClose: () -> Unit,
) {
    // Below this width the cover thumbnail is dropped. The limit grows with font size: 310 dp at
    // fontScale 1 and 330 dp at 1.5.
    val slim = maxWidth < 270.dp + 40.dp * LocalDensity.current.fontScale
    // A player handle that is present but disconnected is treated as absent, so the fallback rules
    // below apply.
    val player = state.player?.takeIf { it.isConnected }
    // A connected player answers directly. Otherwise previous is allowed past the first track, or
    // with more than one track when shuffling or repeating all, since those wrap around. && binds
    // tighter than ||. Example: index 0 of 3 tracks with repeat-all gives true; a single track
    // never qualifies.
    val canPrevious = player?.hasPreviousMediaItem() ?: (state.index > 0 || state.tracks.size > 1 && (state.shuffle || state.repeatMode == Player.REPEAT_MODE_ALL))
    // Mirror of canPrevious. For an empty queue lastIndex is -1, so the first check fails and the
    // size check also fails, giving false.
    val canNext = player?.hasNextMediaItem() ?: (state.index < state.tracks.lastIndex || state.tracks.size > 1 && (state.shuffle || state.repeatMode == Player.REPEAT_MODE_ALL))

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 24.dp)
            .subtleFloatingShadow(RoundedCornerShape(22.dp))
            .clip(RoundedCornerShape(22.dp))
            .background(DorvoliaColors.surface)
            .testTag("mini-player-surface"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is marked with the track's foreignAgentNotice via foreignAgentMarked. Tapping
        // it opens the expanded player, as does tapping the cover.
        Text(
            text = track.title.foreignAgentMarked(track.foreignAgentNotice),
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenCurrent)
                .padding(start = 14.dp, top = 24.dp, end = 14.dp, bottom = 2.dp)
                .testTag("mini-player-title"),
            color = DorvoliaColors.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 19.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // The 56 dp height is the figure miniPlayerContentPadding adds for this row.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 6.dp)
                .testTag("mini-player-controls"),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!slim) {
                AsyncImage(
                    model = track.cover,
                    contentDescription = null,
                    modifier = Modifier
                        .size(32.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .clickable(onClick = onOpenCurrent)
                        .background(DorvoliaColors.videoSurface),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.TopCenter,
                )
            }
            Spacer(Modifier.width(2.dp))
            PlaybackSpeedMenu(
                speed = state.speed,
                onSpeed = onSetSpeed,
            )
            Spacer(Modifier.weight(1f))
            // A negative seek fraction means no drag is in progress.
            val timingDisplayMs = if (seekFraction.floatValue >= 0f) (durationMs * seekFraction.floatValue).toLong() else state.positionMs
            // The shown position is clamped into 0..durationMs before subtracting. Example:
            // duration 300000 ms dragged to 0.4 shows 120000 ms elapsed and 180000 ms left,
            // rendered "−3:00". With an unknown duration the range is 0..0 and the result is 0.
            val remainingMs = (durationMs - timingDisplayMs.coerceIn(0L, durationMs)).coerceAtLeast(0L)
            // clearAndSetSemantics below replaces the two small labels with this single spoken
            // sentence. It is remembered per duration and remaining time, so the string is rebuilt
            // only when one of them changes.
            val accessibilityTiming = remember(durationMs, remainingMs) {
                if (durationMs > 0L) "Длительность ${formatTime(durationMs)}. Осталось ${formatTime(remainingMs)}" else "Длительность пока неизвестна"
            }
            Column(
                Modifier
                    .padding(end = 2.dp)
                    .testTag("mini-player-timing")
                    .clearAndSetSemantics { contentDescription = accessibilityTiming },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // An unknown duration shows a placeholder instead of a misleading 0:00.
                Text(
                    text = if (durationMs > 0L) formatTime(durationMs) else "—:—",
                    color = DorvoliaColors.ink,
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                    maxLines = 1,
                )
                Text(
                    text = if (durationMs > 0L) "−${formatTime(remainingMs)}" else "−—:—",
                    color = DorvoliaColors.muted,
                    fontSize = 9.sp,
                    lineHeight = 11.sp,
                    maxLines = 1,
                )
            }
            IconButton(onClick = onPrevious, enabled = canPrevious) {
                Icon(painterResource(R.drawable.ic_previous_track), null)
            }
            IconButton(onClick = onTogglePlayPause) {
                if (state.buffering) {
                    CircularProgressIndicator(Modifier.size(21.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        if (state.playing) Icons.Default.Pause else Icons.Default.PlayArrow,
                        if (state.playing) "Пауза" else "Играть",
                        tint = DorvoliaColors.ink,
                    )
                }
            }
            IconButton(onClick = onNext, enabled = canNext) {
                Icon(painterResource(R.drawable.ic_next_track), null)
            }
            IconButton(onClick = onClose) {
                Icon(painterResource(R.drawable.ic_dropdown_arrow), null)
            }
        }
    }
    // Drawn after the card inside the same box and aligned TopCenter, the slider overlays the
    // card's 24 dp top padding and top edge instead of taking its own row. It is disabled while
    // the duration is unknown.
    PlayerSeekSlider(
        value = if (seekFraction.floatValue >= 0f) seekFraction.floatValue else progress,
        onValueChange = { seekFraction.floatValue = it },
        onValueChangeFinished = { commitMiniPlayerSeek(durationMs, onSeek, seekFraction) },
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(horizontal = 8.dp)
            .testTag("mini-player-seek"),
        enabled = durationMs > 0L,
    )
}

/**
 * Routes the expanded view. It shows nothing without a current track. A video track goes to
 * VideoPlayerScreen, which alone receives fullscreen and the bounds callback. An audio track gets
 * the wide layout at 840 dp or more and the compact one below; for example, 900 dp uses
 * WideAudioPlayer and 600 dp uses CompactAudioPlayer.
 */
@Composable
fun ExpandedPlayer(
    state: PlaybackUiState,
    controller: PlaybackController,
    onCollapse: () -> Unit,
    fullscreen: Boolean = false,
    onVideoBoundsChanged: (Rect?) -> Unit = {},
) {
    val current = state.current ?: return
    if (current.isVideo) {
        VideoPlayerScreen(state, controller, onCollapse, fullscreen, onVideoBoundsChanged)
        return
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        if (maxWidth >= 840.dp) WideAudioPlayer(state, controller, onCollapse)
        else CompactAudioPlayer(state, controller, onCollapse)
    }
}

// Seeks to the dragged slider fraction of the duration, then clears it; a negative value means no drag is pending.
private fun commitMiniPlayerSeek(
    duration: Long,
    onSeek: (Long) -> Unit,
    sliderValue: MutableFloatState,
) {
    // Seeks only when a drag is pending and the duration is known. Example: a 240000 ms duration
    // at fraction 0.25 seeks to 60000 ms. A release without a pending drag, or with an unknown
    // duration, causes no seek.
    if (miniPlayerSliderValue(sliderValue) >= 0f && duration > 0L) {
        onSeek((duration * miniPlayerSliderValue(sliderValue)).toLong())
    }
    // The fraction is reset whether or not a seek happened, so the slider and labels go back to
    // following playback.
    setMiniPlayerSliderValue(sliderValue, -1f)
}

// The mini player's card: the track and timing come from state, the slider fraction is held
// here while the user drags it (-1 means no drag), and the layout itself is miniPlayerBodyContent.
@Composable
private fun MiniPlayerBody(
    state: PlaybackUiState,
    onExpand: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onTogglePlay: () -> Unit,
    onClose: () -> Unit,
    onSpeed: (Float) -> Unit,
    onSeek: (Long) -> Unit,
) {
    // Repeats MiniPlayer's null check, so it also shows nothing without a current track.
    val track = state.current ?: return
    val durationMs = state.durationMs.coerceAtLeast(0L)
    // Same clamped fraction as PlayerTransport: 45000 ms of 90000 ms gives 0.5, and an unknown
    // duration gives 0.
    val progress = if (durationMs > 0L) (state.positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
    // Keyed on track.id, so a drag still pending when the track changes is dropped rather than
    // applied to the new track's duration.
    val seekFraction = remember(track.id) { mutableFloatStateOf(-1f) }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Arguments are positional, and several are () -> Unit. Reordering miniPlayerBodyContent's
        // parameters would silently rewire buttons: here onExpand fills onOpenCurrent, onSpeed
        // fills onSetSpeed and onTogglePlay fills onTogglePlayPause.
        miniPlayerBodyContent(
            state, progress, durationMs, seekFraction, onSeek, track,
            onExpand, onSpeed, onPrevious, onTogglePlay, onNext, onClose,
        )
    }
}

/**
 * Reads the shared slider fraction; commitMiniPlayerSeek goes through this and its setter below.
 */
private fun miniPlayerSliderValue(sliderValue: MutableFloatState): Float = sliderValue.floatValue

private fun setMiniPlayerSliderValue(sliderValue: MutableFloatState, value: Float) {
    sliderValue.floatValue = value
}
