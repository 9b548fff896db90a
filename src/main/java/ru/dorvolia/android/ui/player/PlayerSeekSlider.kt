/*
 * Wraps SeekProgressSlider for the player. It passes value, callbacks, modifier and enabled
 * through unchanged and picks only the inactive track colour from onDarkSurface.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import ru.dorvolia.android.ui.components.SeekProgressSlider
import ru.dorvolia.android.ui.theme.DorvoliaColors

/** Полоска перемотки плеера; на тёмном фоне неактивная дорожка полупрозрачная белая. */
@Composable
fun PlayerSeekSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onDarkSurface: Boolean = false,
) {
    // When onDarkSurface is true, the track is white at 0.3 alpha so it shows on dark video.
    // Otherwise it uses the theme border colour.
    val inactiveTrackColor = if (onDarkSurface) {
        Color.White.copy(alpha = 0.3f)
    } else {
        DorvoliaColors.border
    }
    SeekProgressSlider(
        value = value,
        onValueChange = onValueChange,
        onValueChangeFinished = onValueChangeFinished,
        modifier = modifier,
        enabled = enabled,
        trackColor = inactiveTrackColor,
    )
}
