/*
 * Shows a slide's optional description above a small text button that calls onOpen. The
 * description colour comes from LocalSlidePalette, so this must be composed under a provider,
 * while the button's colour is passed in as accent.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HomeSlidePreview(description: String?, accent: Color, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Null, empty or whitespace-only descriptions are skipped, leaving only the button.
        if (!description.isNullOrBlank()) {
            Text(description, Modifier, LocalSlidePalette.current.muted, fontSize = 12.sp, lineHeight = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 4)
        }
        TextButton(onClick = onOpen, contentPadding = PaddingValues(0.dp)) { Text("…далее", color = accent, fontSize = 12.sp) }
    }
}
