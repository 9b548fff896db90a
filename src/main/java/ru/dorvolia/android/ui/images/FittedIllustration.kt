/*
 * Loads an illustration from a URL and clips it to rounded corners. Until the image loads, or
 * whenever cropping is on, it fills all the available space. After loading, the success callback
 * stores the image's aspect ratio, and the box is resized to the largest size of that ratio that
 * fits the constraints.
 */
package ru.dorvolia.android.ui.images

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * Shows an illustration with rounded corners. `crop = true` fills the whole box; `crop = false`
 * frames the whole illustration by sizing a box at its true aspect ratio.
 */
@Composable
fun FittedIllustration(
    url: String,
    description: String?,
    modifier: Modifier,
    crop: Boolean = false,
) {
    // Keyed on the URL, so a new image starts unsized rather than reusing the previous ratio.
    var aspect by remember(url) { mutableFloatStateOf(0f) }
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        val available = maxWidth / maxHeight

        val sizeModifier =
            when {
                crop || aspect <= 0f -> Modifier.fillMaxSize()
                // When the image is relatively wider than the space, it takes the full width. For
                // example, a 300×400 dp space (0.75) and a ratio of 1.5 give a 300×200 dp box.
                aspect >= available -> Modifier.size(maxWidth, maxWidth / aspect)
                else -> Modifier.size(maxHeight * aspect, maxHeight)
            }

        // Fit letterboxes the whole illustration; Crop fills the box edge-to-edge.
        val scale = if (crop) ContentScale.Crop else ContentScale.Fit
        val onSuccess: (AsyncImagePainter.State.Success) -> Unit =
            { success ->
                with(success.painter.intrinsicSize) {
                    val ratio = width / height
                    // Ignores unspecified or zero intrinsic sizes and keeps the current aspect, so
                    // the layout never divides by a bad ratio.
                    if (ratio.isFinite() && ratio > 0f) {
                        aspect = ratio
                    }
                }
            }

        AsyncImage(
            model = url,
            contentDescription = description,
            modifier = sizeModifier.clip(RoundedCornerShape(12.dp)),
            contentScale = scale,
            onSuccess = onSuccess,
        )
    }
}
