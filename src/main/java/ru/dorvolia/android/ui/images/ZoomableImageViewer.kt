/*
 * Shows one or more images full-screen in a dialog, with horizontal paging between them and pinch,
 * pan and double-tap zoom on each page. ZoomableImageViewer wraps a single model into a one-item
 * list for ZoomableImageGallery. Each pager page keeps its own zoom, viewport size, loaded image
 * size and load-failure flag. Gesture handlers replace zoom with the result of
 * ImageZoom.transform, and the image's graphicsLayer reads it back to scale and translate the
 * drawing. A page counter appears only when there are several models, and both the close button
 * and dialog dismissal call onDismiss.
 */
package ru.dorvolia.android.ui.images

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import kotlin.math.roundToInt

/**
 * Hands the gallery a list of exactly one model, so the counter stays hidden and the pager has a
 * single page.
 */
@Composable
fun ZoomableImageViewer(model: Any, description: String?, onDismiss: () -> Unit) {
    ZoomableImageGallery(
        models = listOf(model),
        initialIndex = 0,
        description = description,
        onDismiss = onDismiss,
    )
}

@Composable
fun ZoomableImageGallery(
    models: List<Any>,
    initialIndex: Int,
    description: String?,
    onDismiss: () -> Unit,
) {
    // An empty list shows nothing, not even an empty dialog. It also keeps coerceIn below from
    // receiving an empty range, which would throw.
    if (models.isEmpty()) return
    // usePlatformDefaultWidth = false lets the dialog span the full screen width, and
    // decorFitsSystemWindows = false lets it draw behind the system bars, which is why the
    // overlays use safeDrawingPadding.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // An out-of-range start index is clamped, so initialIndex 7 with 3 models opens page 2,
        // and -1 opens page 0.
        val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(models.indices), pageCount = { models.size })
        Box(
            modifier = Modifier.fillMaxSize().background(Color.Black).testTag("image-viewer"),
            contentAlignment = Alignment.TopStart,
        ) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val model = models[page]
                // Keyed on model, so a page showing a different model starts with fresh zoom,
                // image size and load state; viewportSize below is not keyed because the box size
                // does not depend on the image.
                var zoom by remember(model) { mutableStateOf(ImageZoom()) }
                var viewportSize by remember { mutableStateOf(Size.Zero) }
                var imageSize by remember(model) { mutableStateOf(Size.Zero) }
                var loadFailed by remember(model) { mutableStateOf(false) }
                // The state description reports scale as a rounded percentage, so a scale of 1.254
                // is announced as 125.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds()
                        .testTag("image-page:$page")
                        .semantics { stateDescription = "Масштаб: ${(zoom.scale * 100).roundToInt()}%" }
                        .onSizeChanged { size ->
                            viewportSize = Size(size.width.toFloat(), size.height.toFloat())
                            // Any viewport size change, such as a rotation, discards the current
                            // zoom, since transform was given the old viewport when that zoom was
                            // computed.
                            zoom = ImageZoom()
                        }
                        .pointerInput(model) {
                            awaitEachGesture {
                                // requireUnconsumed = false lets this handler start even when
                                // another handler has already consumed the down event.
                                awaitFirstDown(requireUnconsumed = false)
                                // Single-finger drags on an unzoomed image are left to the pager.
                                var multiTouch = false
                                do {
                                    val event = awaitPointerEvent()
                                    // Once multi-touch is turned on, it stays on for the rest of
                                    // the gesture.
                                    if (!multiTouch) {
                                        val activeCount = event.changes.count { it.pressed }
                                        // It turns on when two fingers are down, or for any touch
                                        // while the image is zoomed in, so a zoomed image pans
                                        // with one finger instead of switching pages.
                                        multiTouch = activeCount >= 2 || zoom.scale > 1f
                                    }
                                    // Only pointers that were down both before and now give a
                                    // usable pan and zoom, so the first contact frame is skipped.
                                    if (multiTouch && event.changes.any { it.pressed && it.previousPressed }) {
                                        zoom = zoom.transform(
                                            viewport = viewportSize,
                                            image = imageSize,
                                            centroid = event.calculateCentroid(),
                                            pan = event.calculatePan(),
                                            factor = event.calculateZoom(),
                                        )
                                        // Consuming the moved changes stops the pager from also
                                        // scrolling while the image is being zoomed or panned.
                                        event.changes.filter { it.position != it.previousPosition }.forEach { it.consume() }
                                    }
                                } while (event.changes.any { it.pressed })
                            }
                        }
                        .pointerInput(model) {
                            // Runs as a separate pointerInput block next to the transform handler.
                            // Double-tapping a zoomed image resets it, while double-tapping at
                            // scale 1 or below zooms by 2.5 around the tapped point with no pan.
                            detectTapGestures(
                                onDoubleTap = { point ->
                                    zoom = if (zoom.scale > 1f) ImageZoom() else zoom.transform(viewportSize, imageSize, point, Offset.Zero, 2.5f)
                                },
                            )
                        },
                    contentAlignment = Alignment.TopStart,
                ) {
                    AsyncImage(
                        model = model,
                        contentDescription = description ?: "Изображение",
                        modifier = Modifier.fillMaxSize().graphicsLayer {
                            // Scale and translation are applied only at draw time, so layout and
                            // the pager still see the image at its fitted size.
                            scaleX = zoom.scale
                            scaleY = zoom.scale
                            translationX = zoom.offset.x
                            translationY = zoom.offset.y
                        },
                        onSuccess = { state ->
                            imageSize = state.painter.intrinsicSize
                            loadFailed = false
                        },
                        onError = { loadFailed = true },
                        contentScale = ContentScale.Fit,
                    )
                    // The error text is drawn over the image area, and a later onSuccess for the
                    // same model clears the flag.
                    if (loadFailed) {
                        Text(
                            text = "Не удалось загрузить изображение",
                            modifier = Modifier.align(Alignment.Center).padding(24.dp),
                            color = Color.White,
                        )
                    }
                }
            }
            // currentPage is zero-based, so one is added: the first of three images reads 1 / 3.
            if (models.size > 1) {
                Text(
                    text = "${pagerState.currentPage + 1} / ${models.size}",
                    modifier = Modifier.align(Alignment.BottomCenter).safeDrawingPadding().padding(20.dp),
                    color = Color.White,
                )
            }
            // The button is declared after the pager, so it draws on top in the top-end corner,
            // kept inside the safe drawing insets because the dialog draws edge to edge.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .safeDrawingPadding()
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.5f), CircleShape),
            ) {
                Icon(Icons.Default.Close, "Закрыть", tint = Color.White)
            }
        }
    }
}
