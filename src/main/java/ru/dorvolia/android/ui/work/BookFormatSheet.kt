/*
 * Shows a bottom sheet listing the ways to open a book, with one group per book that has open
 * targets and one row per saved book without such a group. The book list is turned into pairs of a
 * book and its open targets, and those pairs decide which saved records are still shown. Each
 * entry ends in a gold action row that reports the chosen target through onChoose. Reading
 * progress, when present, appears as a percentage on the row.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.reading.BookReadingKey
import ru.dorvolia.android.data.reading.BookReadingProgress
import ru.dorvolia.android.data.reading.ReaderSavedBook
import ru.dorvolia.android.data.work.BookOpenTarget
import ru.dorvolia.android.data.work.WorkBook
import ru.dorvolia.android.data.work.openTargets
import ru.dorvolia.android.ui.components.AppBottomSheet
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Bottom sheet for choosing which format of a multi-format book to open.
 * Saved books that are not among [books] are listed after them.
 */
@Composable
fun BookFormatSheet(
    books: List<WorkBook>,
    onDismiss: () -> Unit,
    onChoose: (BookOpenTarget) -> Unit,
    readingProgress: Map<BookReadingKey, BookReadingProgress> = emptyMap(),
    savedReaders: List<ReaderSavedBook> = emptyList(),
    downloadedFormats: Set<BookReadingKey> = emptySet(),
) {
    // Books whose openTargets() is empty are dropped here, so they get no group at all.
    val byBook = books
        .map { book -> book to book.openTargets() }
        .filter { (_, targets) -> targets.isNotEmpty() }
    // Drop saved books that already have a regular WorkBook row.
    val listedIds = byBook.map { (book, _) -> book.fileId }
    // listedIds comes from the filtered pairs, so a saved book whose WorkBook had no targets still
    // appears as a restored row.
    val restored = savedReaders.filter { saved -> saved.bookId !in listedIds }
    // The window height is converted from pixels to dp with the current density, so it can be
    // compared with dp sizes.
    val screenHeight = LocalDensity.current.run { LocalWindowInfo.current.containerSize.height.toDp() }
    val count = byBook.size + restored.size
    // The half-screen minimum applies only when two or more entries are listed. For example, an
    // 800dp window gives a 400dp floor, while a single entry lets the sheet wrap its content.
    val minHeight = if (count > 1) screenHeight / 2 else 0.dp
    AppBottomSheet(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("book-format-sheet"),
        containerColor = DorvoliaColors.surface,
        scrimColor = DorvoliaColors.sheetScrim,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only a count of exactly one gives the singular title, so an empty sheet gets the
            // plural.
            Text(
                text = if (byBook.size + restored.size == 1) "Книга" else "Книги",
                color = DorvoliaColors.ink,
                fontFamily = dorvoliaSerif,
                fontSize = 24.sp,
            )
            // The list stops growing at 520dp and scrolls past that, while the outer column can
            // still be taller because of minHeight.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .testTag("book-format-list"),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys must be unique across the whole lazy list, so fileId values must be
                // distinct. The "saved:" prefix below keeps restored keys apart from these.
                items(byBook, key = { it.first.fileId }) { (book, targets) ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        BookCoverHero(book, targets, downloadedFormats)
                        // Each target gets its own row, and its progress is looked up by the
                        // target's reading key. A missing key gives null, which shows the "В
                        // приложении" caption.
                        targets.forEach { (_, target) ->
                            BookReadAction(
                                target = target,
                                progress = readingProgress[target.readingKey()],
                                onChoose = onChoose,
                            )
                        }
                    }
                }
                items(restored, key = { "saved:${it.bookId}" }) { saved ->
                    // Only the saved record is known here; open it from its saved format.
                    BookReadAction(
                        target = BookOpenTarget.Reader(saved.bookId),
                        progress = readingProgress[BookOpenTarget.Reader(saved.bookId).readingKey()],
                        onChoose = onChoose,
                    )
                }
            }
        }
    }
}

/**
 * Tapping anywhere on the row opens it.
 */
@Composable
fun BookReadAction(
    target: BookOpenTarget,
    onChoose: (BookOpenTarget) -> Unit,
    progress: BookReadingProgress? = null,
) {
    // Both the icon and the texts use this contrast colour on the gold background.
    val onGold = DorvoliaColors.onGold
    // Clip comes before background and clickable, so the gold fill and the press ripple keep the
    // rounded corners. The padding comes after clickable, so the padded area also takes taps. A
    // null reading key puts the text "null" into the test tag.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(DorvoliaColors.gold)
            .readingButtonProgress(progress)
            .testTag("book-read:${target.readingKey()?.bookId}:${target.readingKey()?.format}")
            .clickable(role = Role.Button) { onChoose(target) }
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label next to it already names the
        // action.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.MenuBook,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = onGold,
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) lets the text column take the width left after the icon and spacer.
        Column(modifier = Modifier.weight(1f)) {
            // Only a Pdf target gets the PDF label, and every other target kind reads "Читать".
            Text(
                text = if (target is BookOpenTarget.Pdf) "Читать PDF" else "Читать",
                color = onGold,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // When progress is present the row shows its percent, and otherwise it shows "В
            // приложении".
            Text(
                text = progress?.let { "Прочитано ${it.percent}%" } ?: "В приложении",
                color = onGold,
                fontSize = 12.sp,
            )
        }
    }
}
