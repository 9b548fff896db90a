/*
 * Shows a palette icon button that opens a dropdown of five reading-theme choices, each with a
 * round colour swatch and a check mark beside the current mode. The caller owns the selected mode.
 * Picking an item closes the menu and passes its key to onChange, so the check moves only once the
 * caller supplies a new mode. Text, border and menu colours all come from the palette.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp

@Composable
fun ReaderQuickTheme(mode: String, palette: ReaderPalette, onChange: (String) -> Unit) {
    // Open state is local and kept across recompositions, but it resets if this composable leaves
    // the composition.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded = true }) { Icon(Icons.Outlined.Palette, "Быстро сменить тему чтения", tint = palette.text) }
        // Dismissing the menu, by tapping outside or pressing back, only closes it and never calls
        // onChange.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, containerColor = palette.menuBackground) {
            // The first item of each pair is the key compared with mode and sent to onChange. For
            // "system" the swatch falls back to palette.accent.
            listOf("system" to "Как в приложении", "light" to "Светлая", "sepia" to "Бумага", "dark" to "Тёмная", "amoled" to "AMOLED").forEach { (value, label) ->
                val preview = when (value) { "light" -> Color.White; "sepia" -> Color(0xFFF5EFDF); "dark" -> Color(0xFF202124); "amoled" -> Color.Black; else -> palette.accent }
                DropdownMenuItem(text = { Text(label, color = palette.text) }, leadingIcon = { Surface(Modifier.size(22.dp).clip(CircleShape), color = preview, border = BorderStroke(1.dp, palette.secondary.copy(alpha = .35f))) {} }, trailingIcon = { if (value == mode) Icon(Icons.Default.Check, null, tint = palette.text) }, onClick = { expanded = false; onChange(value) })
            }
        }
    }
}
