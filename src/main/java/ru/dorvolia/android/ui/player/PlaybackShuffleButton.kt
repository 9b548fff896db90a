/*
 * Draws a circular 48dp toggle button with a shuffle icon whose checked look follows the caller's
 * enabled flag. A tap only calls onToggle and passes on no new value, so the caller must flip
 * enabled for the look to change.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
internal fun PlaybackShuffleButton(
    enabled: Boolean,
    onToggle: () -> Unit,
    dark: Boolean = false,
) {
    // Unchecked icon tint is light gray when dark is set and the theme's muted color otherwise;
    // the checked gold colors ignore dark.
    val mutedIcon = if (dark) Color.LightGray else DorvoliaColors.muted
    IconToggleButton(
        checked = enabled,
        onCheckedChange = { onToggle() },
        modifier = Modifier.size(48.dp).testTag("playback-shuffle"),
        colors = IconButtonDefaults.iconToggleButtonColors(
            checkedContainerColor = DorvoliaColors.gold,
            checkedContentColor = DorvoliaColors.onGold,
            contentColor = mutedIcon,
        ),
        shape = CircleShape,
    ) {
        // The spoken label names the action a tap performs, so it says turn off while shuffle is
        // enabled.
        Icon(
            imageVector = Icons.Default.Shuffle,
            contentDescription = if (enabled) "Выключить случайное воспроизведение" else "Включить случайное воспроизведение",
            modifier = Modifier.size(22.dp),
        )
    }
}
