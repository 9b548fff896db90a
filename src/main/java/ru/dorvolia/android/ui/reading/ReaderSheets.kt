/*
 * Two bottom sheets for the reader screen, both coloured from the given ReaderPalette and holding
 * no state of their own. The contents sheet lists the book's toc entries, marks the entry whose id
 * equals chapterId and reports taps through onChapter. The footnote sheet turns the note's HTML
 * into plain text and shows it with SiteLinkText, passing Bible references to onBible. The caller
 * decides when each sheet is shown and closes it through onDismiss.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import ru.dorvolia.android.data.reading.ReaderBook
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.notes.FootnoteSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.AnnotatedString

@Composable
fun ReaderTocSheet(book: ReaderBook, chapterId: String?, palette: ReaderPalette, onChapter: (String) -> Unit, onDismiss: () -> Unit) {
    AppBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = palette.background,
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        Text("Оглавление", style = MaterialTheme.typography.headlineSmall, color = palette.text, modifier = Modifier.padding(horizontal = 24.dp, vertical = 12.dp))
        LazyColumn(contentPadding = PaddingValues(bottom = 32.dp)) {
            // Entry ids serve as lazy-list keys, so they must be unique within toc. A null
            // chapterId highlights nothing. As a worked example, level 2 gives a start padding of
            // 24 + 2 × 12 = 48dp, and level 9 is capped to 6, giving 96dp.
            items(book.toc, key = { it.id }) { item ->
                Text(
                    text = item.title,
                    color = if (item.id == chapterId) palette.accent else palette.text,
                    fontWeight = if (item.id == chapterId) FontWeight.Bold else FontWeight.Normal,
                    // Nested entries are indented by level, capped at six levels.
                    modifier = Modifier.fillMaxWidth().clickable { onChapter(item.id) }.padding(
                        start = (24 + item.level.coerceAtMost(6) * 12).dp,
                        top = 12.dp,
                        end = 24.dp,
                        bottom = 12.dp,
                    ),
                )
            }
        }
    }
}

@Composable
fun ReaderFootnoteSheet(note: String, palette: ReaderPalette, onBible: (String) -> Unit, onDismiss: () -> Unit) {
    FootnoteSheet(onDismiss, palette.background, palette.text) {
        // Taking .text keeps only the plain characters, so HTML tags and styling are gone before
        // SiteLinkText gets the string.
        SiteLinkText(
            text = AnnotatedString.fromHtml(note).text,
            onBibleReference = onBible,
            style = MaterialTheme.typography.bodyLarge.copy(color = palette.text),
        )
    }
}
