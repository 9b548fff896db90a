/*
 * Draws one rendered PDF page into its viewport with cropping, fit modes, pinch zoom, panning and
 * taps, and reports every zoom change upward instead of keeping it locally. Pure helpers size the
 * page for the viewport, find its centring origin, apply one clamped zoom or pan step, and decide
 * whether a drag belongs to the page or to the pager. The composable renders the bitmap
 * asynchronously once the viewport width is known. On each recomposition it rebuilds a clamped
 * zoom from the caller's PdfPosition and paints the cropped source region scaled and offset.
 * Gesture handlers read current values through rememberUpdatedState and depend on the caller
 * passing the position reported by onTransform back in.
 */
package ru.dorvolia.android.ui.reading.pdf

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

import ru.dorvolia.android.data.reading.pdf.PdfCrop
import ru.dorvolia.android.data.reading.pdf.PdfDocument
import ru.dorvolia.android.data.reading.pdf.PdfOptions
import ru.dorvolia.android.data.reading.pdf.PdfPageImage
import ru.dorvolia.android.data.reading.pdf.PdfPosition
import ru.dorvolia.android.ui.images.ImageZoom
import ru.dorvolia.android.ui.images.fittedImageSize
import ru.dorvolia.android.ui.reading.ReaderPalette

/**
 * Stretch widens only the image width before fitting. With "width", the viewport 1000x2000 and an
 * image 500x800 at stretch 1 give a height of 1000*800/500 = 1600. The coerceAtLeast(1f) keeps an
 * empty image from dividing by zero, and any other fit value goes to fittedImageSize.
 */
fun pdfDisplaySize(viewport: Size, image: Size, options: PdfOptions): Size {
    val distorted = Size(image.width * options.stretch, image.height)
    return when (options.fit) {
        "width" -> Size(viewport.width, viewport.width * distorted.height / distorted.width.coerceAtLeast(1f))
        "height" -> Size(viewport.height * distorted.width / distorted.height.coerceAtLeast(1f), viewport.height)
        else -> fittedImageSize(viewport, distorted)
    }
}

/**
 * The origin is half the overflow on each axis, or zero where the page fits: displayed 1000x1600
 * in a 1000x1200 viewport gives (0, 200).
 */
fun pdfPageOrigin(viewport: Size, displayed: Size): Offset = Offset(
    x = ((displayed.width - viewport.width) / 2f).coerceAtLeast(0f),
    y = ((displayed.height - viewport.height) / 2f).coerceAtLeast(0f)
)

fun pdfZoom(
    zoom: ImageZoom,
    viewport: Size,
    displayed: Size,
    centroid: Offset,
    pan: Offset,
    factor: Float
): ImageZoom {
    // Non-positive or non-finite input returns the zoom unchanged, so NaN or infinity never
    // reaches the offset.
    if (!factor.isFinite() || factor <= 0f || !centroid.x.isFinite() || !centroid.y.isFinite() ||
        !pan.x.isFinite() || !pan.y.isFinite()
    ) return zoom
    val scale = (zoom.scale * factor).coerceIn(1f, 6f)
    val center = Offset(viewport.width / 2f, viewport.height / 2f)
    val content = centroid - center
    // Keep the point under the centroid fixed while scaling, then apply the pan and clamp to the page edges.
    val next = content - (content - zoom.offset) * (scale / zoom.scale) + pan
    // The bound is half of how far the scaled page overflows: a width of 1000 at scale 2 in a 1000
    // viewport lets offset x range over ±500, and a page that fits is pinned at 0.
    val maxX = ((displayed.width * scale - viewport.width) / 2f).coerceAtLeast(0f)
    val maxY = ((displayed.height * scale - viewport.height) / 2f).coerceAtLeast(0f)
    return ImageZoom(scale, Offset(next.x.coerceIn(-maxX, maxX), next.y.coerceIn(-maxY, maxY)))
}

fun pdfShouldPan(
    zoom: ImageZoom,
    viewport: Size,
    displayed: Size,
    pan: Offset,
    verticalPager: Boolean
): Boolean {
    // Once the page is zoomed past 1.01, every drag pans the page.
    if (zoom.scale > 1.01f) return true
    val horizontal = abs(pan.x) > abs(pan.y)
    val distorted = if (horizontal) displayed.width else displayed.height
    val visible = if (horizontal) viewport.width else viewport.height
    // A page that overflows the drag axis by at most one pixel leaves the drag to the pager.
    if (distorted - visible <= 1f) return false
    // A drag across the pager's axis never competes with page switching.
    if (horizontal == verticalPager) return true
    // Along the pager's axis the drag pans only if a factor-1 step would move the offset by more
    // than 0.1 px, meaning the page is not already clamped at that edge.
    val candidate = pdfZoom(zoom, viewport, displayed, Offset(viewport.width / 2f, viewport.height / 2f), pan, 1f)
    return if (horizontal) abs(candidate.offset.x - zoom.offset.x) > .1f
    else abs(candidate.offset.y - zoom.offset.y) > .1f
}

@Composable
fun PdfPageView(
    document: PdfDocument,
    page: Int,
    position: PdfPosition,
    options: PdfOptions,
    palette: ReaderPalette,
    dark: Boolean,
    onTap: (Float, Float) -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    onControls: () -> Unit,
    doubleTapZoom: Boolean,
    onTransform: (Float, Float, Float) -> Unit
) {
    var viewport by remember { mutableStateOf(Size.Zero) }
    // Image and failure state reset when the document or page changes, while the viewport size is
    // kept.
    var image by remember(document, page) { mutableStateOf<PdfPageImage?>(null) }
    var failed by remember(document, page) { mutableStateOf(false) }

    // A resize or an auto-crop toggle renders again. Before the first layout the width is 0 and
    // nothing is requested. The bitmap is 1.5 times the viewport width, so 720 px asks for 1080.
    LaunchedEffect(document, page, viewport.width, options.autoCrop) {
        if (viewport.width <= 0f) return@LaunchedEffect
        try {
            image = document.render(page, (viewport.width * 1.5f).roundToInt(), options.autoCrop)
            failed = false
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: Exception) {
            failed = true
        }
    }

    val loaded = image
    val crop = loaded?.crop ?: PdfCrop()
    // Crop values are bitmap fractions, and the option trims the same share from both sides:
    // bounds 0..1 with horizontalCrop 0.05 keep a width of 0.9 that starts at 0.05.
    val cropWidth = (crop.right - crop.left) * (1f - options.horizontalCrop * 2f)
    val cropHeight = (crop.bottom - crop.top) * (1f - options.verticalCrop * 2f)
    val srcLeft = crop.left + (crop.right - crop.left) * options.horizontalCrop
    val srcTop = crop.top + (crop.bottom - crop.top) * options.verticalCrop
    // Before loading, a 1x1 placeholder scaled by the crop gives the layout a finite size.
    val uncropped = Size((loaded?.bitmap?.width ?: 1) * cropWidth, (loaded?.bitmap?.height ?: 1) * cropHeight)
    val displayed = pdfDisplaySize(viewport, uncropped, options)
    val origin = pdfPageOrigin(viewport, displayed)
    // Stored x and y are viewport fractions measured from the origin. Adding the origin turns them
    // into pixels, and update() reverses this.
    val live = ImageZoom(position.zoom, origin + Offset(position.x * viewport.width, position.y * viewport.height))
    // A factor-1 step with no pan only clamps the stored position to the current page bounds, for
    // example after a resize.
    val safe = pdfZoom(live, viewport, displayed, Offset(viewport.width / 2f, viewport.height / 2f), Offset.Zero, 1f)

    // The pointer handlers restart only on their own keys, so without these holders they would
    // keep stale callbacks and geometry.
    val currentTransform by rememberUpdatedState(onTransform)
    val currentZoom by rememberUpdatedState(safe)
    val currentDisplayed by rememberUpdatedState(displayed)
    val currentOrigin by rememberUpdatedState(origin)
    val currentTap by rememberUpdatedState(onTap)
    val currentNext by rememberUpdatedState(onNext)
    val currentPrevious by rememberUpdatedState(onPrevious)
    val currentControls by rememberUpdatedState(onControls)
    val currentVertical by rememberUpdatedState(options.vertical)

    // Reports the zoom as a scale plus an offset relative to the page origin, in viewport fractions.
    fun update(zoom: ImageZoom) {
        // Dividing by at least 1 avoids a division by zero before the first layout.
        currentTransform(
            zoom.scale,
            (zoom.offset.x - currentOrigin.x) / viewport.width.coerceAtLeast(1f),
            (zoom.offset.y - currentOrigin.y) / viewport.height.coerceAtLeast(1f)
        )
    }

    // Colour inversion for dark mode.
    val invert = remember(dark, options.invertPage) {
        if (!dark || !options.invertPage) null
        else ColorFilter.colorMatrix(ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f
        )))
    }

    Box(
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .testTag("pdf-page:$page")
            .semantics {
                // The page index is zero-based, so it is shown as page + 1.
                contentDescription = "Страница ${page + 1} из ${document.pageCount}"
                // The zoom is spoken as a percentage, so 1.5 reads as 150.
                stateDescription = "Масштаб: ${(position.zoom * 100f).roundToInt()}%"
                // Each action returns true to report that it was handled.
                customActions = listOf(
                    CustomAccessibilityAction("Следующая страница") { currentNext(); true },
                    CustomAccessibilityAction("Предыдущая страница") { currentPrevious(); true },
                    CustomAccessibilityAction("Показать управление") { currentControls(); true }
                )
            }
            .onSizeChanged { viewport = Size(it.width.toFloat(), it.height.toFloat()) }
            .pointerInput(document, page) {
                // Reading the Initial pass lets this handler consume pan moves before Main-pass
                // handlers, such as the tap detector below, see them.
                awaitEachGesture {
                    // The gesture starts even if another handler has already consumed the down
                    // event.
                    awaitFirstDown(requireUnconsumed = false)
                    var drift = Offset.Zero
                    var decided = false
                    var panning = false
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        val delta = event.calculatePan()
                        drift += delta
                        // Two or more pressed pointers are treated as a pinch and handled at once.
                        if (event.changes.count { it.pressed } >= 2) { decided = true; panning = true }
                        // The decision is made once per gesture, from the total drift after it
                        // passes touch slop.
                        if (!decided && drift.getDistance() > viewConfiguration.touchSlop) {
                            panning = pdfShouldPan(currentZoom, viewport, currentDisplayed, drift, currentVertical)
                            decided = true
                        }
                        // Requiring a pointer that was pressed in both frames skips the first down
                        // and the release frame.
                        if (panning && event.changes.any { it.pressed && it.previousPressed }) {
                            update(pdfZoom(currentZoom, viewport, currentDisplayed, event.calculateCentroid(), delta, event.calculateZoom()))
                            // Only moved changes are consumed, so a competing scroller does not
                            // also move.
                            event.changes.filter { it.position != it.previousPosition }.forEach { it.consume() }
                        }
                        // The gesture ends when every pointer is up.
                        if (event.changes.none { it.pressed }) break
                    }
                }
            }
            .pointerInput(document, page, doubleTapZoom) {
                // A double tap on a zoomed page resets to scale 1 at the origin, which is stored
                // offset zero. Otherwise it zooms 2.5x around the tap point, with the usual clamp.
                // Passing null lets single taps fire without waiting for a second tap.
                detectTapGestures(
                    onDoubleTap = if (doubleTapZoom) { tap ->
                        update(
                            if (currentZoom.scale > 1f) ImageZoom(1f, currentOrigin)
                            else pdfZoom(currentZoom, viewport, currentDisplayed, tap, Offset.Zero, 2.5f)
                        )
                    } else null,
                    onTap = { tap -> currentTap(tap.x / viewport.width.coerceAtLeast(1f), tap.y / viewport.height.coerceAtLeast(1f)) }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        if (loaded != null) {
            // The bitmap is converted once per loaded image, not on every draw.
            val bitmap = remember(loaded) { loaded.bitmap.asImageBitmap() }
            Canvas(Modifier.fillMaxSize()) {
                // The destination is the fitted size times the zoom scale, never under 1 px.
                val destination = IntSize(
                    (displayed.width * safe.scale).roundToInt().coerceAtLeast(1),
                    (displayed.height * safe.scale).roundToInt().coerceAtLeast(1)
                )
                // The source combines auto-crop and manual trim in bitmap pixels: a width of 1080
                // with srcLeft 0.05 starts at 54.
                val source = IntOffset(
                    (bitmap.width * srcLeft).roundToInt(),
                    (bitmap.height * srcTop).roundToInt()
                )
                val sourceSize = IntSize(
                    (bitmap.width * cropWidth).toInt().coerceAtLeast(1),
                    (bitmap.height * cropHeight).toInt().coerceAtLeast(1)
                )
                // The offset centres the scaled page and adds the zoom offset. At scale 1 a page
                // 1600 wide in a 1000 viewport gives (1000-1600)/2 + 300 = 0, which aligns its
                // left edge.
                drawImage(
                    image = bitmap,
                    srcOffset = source,
                    srcSize = sourceSize,
                    dstOffset = IntOffset(
                        ((viewport.width - destination.width) / 2f + safe.offset.x).roundToInt(),
                        ((viewport.height - destination.height) / 2f + safe.offset.y).roundToInt()
                    ),
                    dstSize = destination,
                    colorFilter = invert,
                    filterQuality = FilterQuality.Medium
                )
            }
        } else if (failed) {
            // The error text appears only after render threw a non-cancellation exception.
            Text("Не удалось отобразить страницу", color = palette.text)
        } else {
            // The spinner also shows while the viewport is still unmeasured and no render has
            // started.
            CircularProgressIndicator(color = palette.accent)
        }
    }
}
