/*
 * Renders a slide's hero backdrop as layers drawn in order: the palette background, the remote
 * image aligned to the end edge, then a horizontal scrim and a vertical fade, each tinting the
 * layers beneath it.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import ru.dorvolia.android.data.home.HomeSlide

/**
 * Full-bleed slide image drawn over the active slide palette's background, with a horizontal
 * overlay scrim and a vertical fade into the background for text contrast. Draws nothing when
 * the slide has no image.
 */
@Composable
fun HomeEditorialBackdrop(slide: HomeSlide, modifier: Modifier = Modifier) {
    // A null or blank URL returns before the palette is read, so nothing at all is composed.
    val imageUrl = slide.imageUrl ?: return
    if (imageUrl.isBlank()) return

    val palette = LocalSlidePalette.current
    val overlay = palette.overlay
    Box(modifier.fillMaxSize().background(palette.background)) {
        // Only the exact value "crop" selects Crop, and anything else fits the whole image.
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            alignment = Alignment.CenterEnd,
            contentScale = if (slide.imageFit == "crop") ContentScale.Crop else ContentScale.Fit,
        )
        // The left stop is 1.5 times the overlay alpha capped at 0.96, so 0.6 gives 0.9 but 0.7
        // gives 0.96 rather than 1.05.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to overlay.copy(alpha = (overlay.alpha * 1.5f).coerceAtMost(0.96f)),
                        0.50f to overlay.copy(alpha = overlay.alpha * 0.95f),
                        1f to overlay.copy(alpha = overlay.alpha * 0.20f),
                    ),
                ),
        )
        // The fade stays almost transparent down to the middle, then reaches 0.94 background alpha
        // at the bottom edge.
        Box(
            Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0f to palette.background.copy(alpha = 0f),
                        0.50f to palette.background.copy(alpha = 0.08f),
                        1f to palette.background.copy(alpha = 0.94f),
                    ),
                ),
        )
    }
}
