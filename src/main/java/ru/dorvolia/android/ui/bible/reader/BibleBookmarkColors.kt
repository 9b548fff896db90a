/*
 * Maps bookmark colour keys to Compose colours and draws a chip picker for choosing one. The
 * picker and its dot swatches both go through bibleBookmarkColor, so a swatch always matches the
 * colour that key resolves to elsewhere.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.bible.reader.BIBLE_BOOKMARK_COLORS
import ru.dorvolia.android.ui.reading.readerHighlightColor
import ru.dorvolia.android.ui.theme.DorvoliaColors

// «Жёлтый» цвет закладки — это gold, а не reader highlight `yellow`, поэтому маппим
// отдельно; остальные переиспользуют токены подсветки.
fun bibleBookmarkColor(key: String): Color =
    if (key == "yellow") DorvoliaColors.gold else readerHighlightColor(key).copy(alpha = 1f)

/**
 * Stateless picker: a chip counts as selected only when its key equals selected, and a tap just
 * passes the key to onSelect. The caller must store the key and recompose with it, or the
 * highlight never moves.
 */
@Composable
fun BibleBookmarkColorPicker(selected: String, onSelect: (String) -> Unit) {
    // The label and the row are emitted as siblings, so the caller's layout decides how they
    // stack.
    Text("Цвет закладки", style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each entry is destructured into a key and a title, giving one chip per entry in list
        // order.
        BIBLE_BOOKMARK_COLORS.forEach { (key, title) ->
            FilterChip(
                selected = selected == key,
                onClick = { onSelect(key) },
                label = { Text(title) },
                leadingIcon = {
                    Box(Modifier.size(12.dp).background(bibleBookmarkColor(key), CircleShape))
                },
            )
        }
    }
}
