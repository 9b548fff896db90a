package ru.dorvolia.android.ui.images

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.isFinite
import kotlin.math.max
import kotlin.math.min

/** Transform state for one illustration: zoom [scale] and a pan [offset] from the centre. */
data class ImageZoom(
    val scale: Float = 1f,
    val offset: Offset = Offset.Zero,
) {
    /**
     * Applies a pinch [factor] and a drag [pan] about the fingers' [centroid], then clamps the
     * offset to the bounds of the zoomed illustration.
     */
    fun transform(
        viewport: Size,
        image: Size,
        centroid: Offset,
        pan: Offset,
        factor: Float,
    ): ImageZoom {
        // With an empty viewport there is no centre to zoom about, so the state stays as it is.
        if (viewport.width <= 0f || viewport.height <= 0f) return this
        if (!factor.isFinite() || factor <= 0f || !centroid.isFinite || !pan.isFinite) return this
        // Never below fit and never past 6x.
        val next = (scale * factor).coerceIn(1f, 6f)
        val focalVector = (centroid - Offset(viewport.width / 2f, viewport.height / 2f))
        // Keeps the point under the fingers fixed. Focal 100, offset 0, scale 1 to 2 gives offset
        // -100.
        val zoomed = focalVector - (focalVector - offset) * (next / scale)
        val panned = zoomed + pan

        val fitted = fittedImageSize(viewport, image)
        // Half the overflow of the zoomed image past the viewport; 0 when it fits, which pins it
        // centred. Width 400 at 2x in 400 gives 200.
        val maxX = max(0f, (fitted.width * next - viewport.width) / 2f)
        val maxY = max(0f, (fitted.height * next - viewport.height) / 2f)
        val clamped = Offset(panned.x.coerceIn(-maxX, maxX), panned.y.coerceIn(-maxY, maxY))
        return ImageZoom(next, clamped)
    }
}

/** The size [image] occupies inside [viewport] when scaled to fit. */
fun fittedImageSize(viewport: Size, image: Size): Size {
    // An unknown or degenerate image size is treated as filling the viewport.
    if (!image.width.isFinite() || !image.height.isFinite() || image.width <= 0f || image.height <= 0f) return viewport
    val fit = min(viewport.width / image.width, viewport.height / image.height)
    return androidx.compose.ui.geometry.Size(image.width * fit, image.height * fit)
}
