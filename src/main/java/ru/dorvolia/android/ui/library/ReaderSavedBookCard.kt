/*
 * Renders one saved book as a tappable rounded card with a placeholder book tile, a text column
 * (fixed format label, title, author and chapter line, formatted size) and a delete button.
 * Tapping the card calls onOpen, while the delete button handles its own click and calls onRemove.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.offline.formatDownloadBytes
import ru.dorvolia.android.data.reading.ReaderSavedBook
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
fun ReaderSavedBookCard(
    book: ReaderSavedBook,
    onOpen: () -> Unit,
    onRemove: () -> Unit = {},
) {
    // clip comes before background so the surface colour follows the rounded corners, and
    // clickable comes before padding so the padded area is part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(DorvoliaColors.surface)
            .clickable(onClick = onOpen)
            .padding(horizontal = 15.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Fixed 54 by 72 dp tile with a centred generic icon; no cover image is loaded.
        Box(
            modifier = Modifier
                .size(width = 54.dp, height = 72.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(DorvoliaColors.videoSurface),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the icon as decorative for accessibility services.
            Icon(Icons.Default.Book, contentDescription = null, tint = DorvoliaColors.ink)
        }
        // weight(1f) gives the column only the width left after the tile and the button, so long
        // text is cut with an ellipsis instead of pushing the button off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                "FB2 · БЕЗ СЕТИ",
                color = DorvoliaColors.muted,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp,
            )
            Text(
                book.title,
                color = DorvoliaColors.ink,
                fontSize = 17.sp,
                lineHeight = 22.sp,
                fontFamily = dorvoliaSerif,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // listOfNotNull leaves out a null author, so a null author with 12 chapters shows "12
            // глав", while author "A" shows "A · 12 глав".
            Text(
                listOfNotNull(book.author, "${book.totalChapters} глав").joinToString(" · "),
                color = DorvoliaColors.muted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                formatDownloadBytes(book.sizeBytes),
                color = DorvoliaColors.ink,
                fontSize = 11.sp,
            )
        }
        // onRemove defaults to an empty lambda, so without a caller-supplied handler the button
        // still shows but does nothing.
        IconButton(onClick = onRemove) {
            Icon(Icons.Default.Delete, contentDescription = "Удалить FB2", tint = DorvoliaColors.gold)
        }
    }
}
