/*
 * Loading placeholder for the reader. It shows a 72 dp launcher mark above a small caption,
 * centred horizontally with 16 dp between them. Only the caption uses the given colour.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.R

@Composable
internal fun ReaderLoading(color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null description marks the mark as decorative, so accessibility services read only the
        // caption.
        Image(
            painter = painterResource(R.drawable.dorvolia_launcher_mark),
            contentDescription = null,
            modifier = Modifier.size(72.dp)
        )
        // The caption means "Opening the book…".
        Text("Открываем книгу…", color = color, fontSize = 13.sp)
    }
}
