/*
 * Shows the current speed as a rounded, tappable label that opens a dropdown of six fixed speeds;
 * picking one passes it to onSpeed and closes the menu. Only the open flag lives here, so the
 * label and check mark change only when the caller passes a new speed.
 */
package ru.dorvolia.android.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import ru.dorvolia.android.ui.theme.DorvoliaColors

/** Меню скорости `0.75× … 2×`. */
@Composable
fun PlaybackSpeedMenu(
    speed: Float,
    onSpeed: (Float) -> Unit,
    dark: Boolean = false,
    compact: Boolean = false,
) {
    // remember keeps the menu open or closed across recompositions.
    var open by remember { mutableStateOf(false) }
    val tint = if (dark) Color.White else DorvoliaColors.ink
    // The Box anchors the DropdownMenu to the label's position.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .clickable { open = true }
                .padding(horizontal = if (compact) 5.dp else 9.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Compact mode hides the icon and trims horizontal padding from 9dp to 5dp.
            if (!compact) {
                Icon(Icons.Default.Speed, null, Modifier.padding(end = 1.dp), tint = tint)
            }
            // Uses Float's string form, so 1f reads "1.0×" and 1.25f reads "1.25×".
            Text(
                "$speed×",
                color = tint,
                fontSize = if (compact) 11.sp else 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Dismissing, for example by tapping outside, closes the menu without calling onSpeed.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            listOf(0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f).forEach { s ->
                DropdownMenuItem(
                    text = { Text("$s×") },
                    onClick = { onSpeed(s); open = false },
                    trailingIcon = {
                        if (abs(s - speed) < 0.01f) {
                            // Checked when the option is within 0.01 of speed, so 1.2500001 still
                            // marks 1.25; a speed not on the list marks nothing.
                            Icon(Icons.Default.Check, contentDescription = "Выбрана")
                        }
                    }
                )
            }
        }
    }
}
