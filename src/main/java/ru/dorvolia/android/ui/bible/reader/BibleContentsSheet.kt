/*
 * Builds the reader's table of contents as a bottom sheet: a heading, the book currently open with
 * its chapter strip, then two collapsible testament sections listing the available books. Tapping
 * a testament header shows or hides its books, and tapping a book shows its chapter strip. Tapping
 * a chapter calls onNavigate with that book and chapter, then onDismiss. Expansion flags live in
 * saveable state, so they survive recomposition and configuration changes, and
 * BibleContentsChapters draws the strip for both the current book and any expanded book.
 */
package ru.dorvolia.android.ui.bible.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.bible.reader.BibleBook
import ru.dorvolia.android.data.bible.reader.BibleLocation
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Composable
fun BibleContentsSheet(
    state: BibleReaderState,
    onDismiss: () -> Unit,
    onNavigate: (BibleLocation) -> Unit,
) {
    // Keyed on the current book's slug, so opening a different book resets the expanded entry to
    // null; one slug means at most one book in the lists shows its chapters at a time.
    var selectedSlug by rememberSaveable(state.book?.slug) { mutableStateOf<String?>(null) }
    // Each testament has its own flag, so both, either or neither section can be open; both start
    // collapsed.
    var oldExpanded by rememberSaveable { mutableStateOf(false) }
    var newExpanded by rememberSaveable { mutableStateOf(false) }
    AppBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .padding(horizontal = 20.dp),
            contentPadding = PaddingValues(bottom = 28.dp),
        ) {
            item {
                Text(
                    "Библия",
                    style = MaterialTheme.typography.headlineMedium,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            // The current-book block is emitted only when state.book is non-null, and it always
            // shows that book's chapters without any toggle.
            state.book?.let { book ->
                item(key = "current-book") {
                    Text(
                        book.title,
                        style = MaterialTheme.typography.titleLarge,
                        modifier = Modifier.padding(vertical = 8.dp),
                    )
                    BibleContentsChapters(
                        book = book,
                        location = state.location,
                        onNavigate = onNavigate,
                        onDismiss = onDismiss,
                    )
                }
            }
            // Each pair holds the code compared against BibleBook.testament and the heading shown;
            // list order puts the old testament first.
            listOf("old" to "Ветхий Завет", "new" to "Новый Завет").forEach { (testament, title) ->
                val expanded = if (testament == "old") oldExpanded else newExpanded
                item(key = testament) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(DorvoliaColors.softSurface)
                            .clickable(role = Role.Button) {
                                // Flips only the flag of the header that was tapped.
                                if (testament == "old") oldExpanded = !oldExpanded else newExpanded = !newExpanded
                            }
                            .padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            title,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(
                            if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            if (expanded) "Свернуть $title" else "Раскрыть $title",
                        )
                    }
                }
                // While collapsed, no book items are added for that testament at all.
                if (expanded) {
                    // A book whose testament is neither "old" nor "new" appears in neither
                    // section.
                    val books = state.availableBooks.filter { it.testament == testament }
                    items(books, key = { it.slug }) { book ->
                        val open = selectedSlug == book.slug && book.slug != state.book?.slug
                        Column(Modifier.fillMaxWidth().testTag("contents-book:${book.slug}")) {
                            TextButton(
                                onClick = { selectedSlug = if (open) null else book.slug },
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(book.title, Modifier.weight(1f))
                                // Shows the chapter count, taken from the size of the book's
                                // chapter list.
                                Text("${book.chapters.size} гл.", color = DorvoliaColors.muted)
                                Icon(
                                    if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                    if (open) "Свернуть главы" else "Показать главы",
                                )
                            }
                            if (open) {
                                BibleContentsChapters(
                                    book = book,
                                    location = state.location,
                                    onNavigate = onNavigate,
                                    onDismiss = onDismiss,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Horizontal strip with one square button per chapter of a book; the chapter matching location is
 * highlighted only when location points into this same book.
 */
@Composable
private fun BibleContentsChapters(
    book: BibleBook,
    location: BibleLocation,
    onNavigate: (BibleLocation) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts scrolled to the current chapter when this book is the one being read.
    val listState = remember(book.slug, location.slug, location.chapter) {
        // indexOfFirst gives -1 when no chapter has that number; the remember keys rebuild the
        // state whenever the book or location changes. Example: chapters 1 to 50 and location
        // chapter 3 in this book give index 2.
        val index = book.chapters.indexOfFirst { it.number == location.chapter }
        // Starts at index 0 when the location is in another book or its chapter is not found.
        LazyListState(index.takeIf { book.slug == location.slug && it >= 0 } ?: 0)
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth().testTag("contents-chapters:${book.slug}"),
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Chapter numbers act as item keys, so they must be unique within a book; LazyRow rejects
        // duplicate keys.
        items(book.chapters, key = { it.number }) { chapter ->
            val current = book.slug == location.slug && chapter.number == location.chapter
            Box(
                Modifier
                    .size(48.dp)
                    .padding(3.dp)
                    .clip(RoundedCornerShape(9.dp))
                    .background(if (current) DorvoliaColors.gold else DorvoliaColors.softSurface)
                    .clickable(
                        onClickLabel = "${book.title}, глава ${chapter.number}",
                        role = Role.Button,
                    ) {
                        // The location carries only the book slug and chapter number; navigation
                        // is requested before the sheet is asked to close.
                        onNavigate(BibleLocation(book.slug, chapter.number))
                        onDismiss()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // Text color follows the background, so the highlighted chapter uses the color
                // paired with gold.
                Text(
                    chapter.number.toString(),
                    color = if (current) DorvoliaColors.onGold else DorvoliaColors.ink,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
