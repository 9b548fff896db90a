/*
 * Renders two Compose cards for saved reading annotations: a cover tile that sums up one book's
 * bookmarks and quotes (with a PDF variant), and a card for a single bookmark or quote entry. The
 * book card takes its cover from a local file when it can find one, either a PDF cover or, for
 * negative book ids, a personal-book cover. Otherwise it falls back to the remote cover URL, and
 * it reloads the cover whenever the PDF bookmark change counter moves. The entry card shows
 * chapter, page or chapter position, book progress and a creation label, and offers open, remove,
 * export and optional edit actions. Each bookmark entry keeps its own expand flag, keyed by entry
 * id, which survives recreation.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import java.io.File
import java.util.concurrent.CancellationException
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.reading.BookmarkExportSelection
import ru.dorvolia.android.data.reading.ReaderAnnotation
import ru.dorvolia.android.data.reading.ReaderAnnotationBook
import ru.dorvolia.android.data.reading.ReaderAnnotationKind
import ru.dorvolia.android.data.reading.bookmarkCreatedLabel
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * A tap calls onOpen, while a long press and the top-end menu button both call onActions. When
 * onActions is null, the long press does nothing and no menu button is drawn. The pdf flag
 * switches the cover source, the test tag prefix and the contents of the stats row.
 */
@Composable
fun ReaderAnnotationBookCard(
    book: ReaderAnnotationBook,
    onActions: (() -> Unit)? = null,
    pdf: Boolean = false,
    onOpen: () -> Unit,
) {
    val colors = readerNotesColors()
    // Null when the context's application is not a DorvoliaApplication. The effect then returns
    // early and only the remote cover URL is used.
    val app = LocalContext.current.applicationContext as? DorvoliaApplication
    // Only PDF cards with an application subscribe to the bookmark change counter. Because the
    // counter is a key of the effect below, each change reloads the cover. Every other card uses a
    // constant 0L, so the effect never re-runs for that reason.
    val bookmarkChanges = if (pdf && app != null) {
        app.pdfPositions.bookmarkChanges.collectAsStateWithLifecycle().value
    } else {
        0L
    }
    // Keyed on bookId so that a card reused for another book starts with no local cover instead of
    // briefly showing the previous book's file.
    val localCover = remember(book.bookId) { mutableStateOf<File?>(null) }
    // Re-runs whenever the book, the application, the pdf flag or the change counter changes. Each
    // run overwrites the previous value, so a stale cover never lingers.
    LaunchedEffect(book.bookId, app, pdf, bookmarkChanges) {
        val application = app ?: return@LaunchedEffect
        try {
            // For non-PDF cards the null assignment also clears any file left over from an earlier
            // run.
            localCover.value = if (pdf) {
                application.pdfPositions.cover(book.bookId)
            } else {
                null
            }
            // The personal-book store is consulted only when no PDF cover was found and the id is
            // negative. Example: pdf=true, the PDF cover is null and bookId=-3, so
            // personalBooks.cover(-3) is tried. With pdf=false and bookId=12 the value stays null
            // and the remote URL is used.
            if (localCover.value == null && book.bookId < 0) {
                localCover.value = application.personalBooks.cover(book.bookId)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Without a local cover the remote cover URL is used.
        }
    }
    // The card is clipped to the same 20dp shape as its border so that the click ripple stays
    // inside the rounded corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = "Действия с сохранениями книги",
                onLongClick = onActions,
                onClick = onOpen,
            )
            .testTag(if (pdf) "pdf-saved-book:${book.bookId}" else "reader-saved-book:${book.bookId}"),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(1.dp, colors.border),
    ) {
        // Width-to-height ratio 0.72, so a card 200dp wide gets a cover area about 278dp tall.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.72f)
                .semantics { contentDescription = "Обложка книги ${book.title}" },
            contentAlignment = Alignment.Center,
        ) {
            // The placeholder is drawn first, and a loaded image fills the box on top of it. The
            // book icon therefore shows only while loading or when there is no cover at all.
            Icon(
                Icons.Filled.Book,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = colors.muted,
            )
            // A local file wins over the URL. A coverUrl starting with '/' is treated as
            // host-relative and prefixed with a fixed host, and any other value is passed through
            // unchanged. Example: "/covers/7.jpg" becomes that host followed by "/covers/7.jpg".
            val coverModel: Any? = localCover.value
                ?: book.coverUrl?.let { cover ->
                    if (cover.startsWith('/')) "https://library.example$cover" else cover
                }
            if (coverModel != null) {
                AsyncImage(
                    model = coverModel,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The three colour stops are evenly spaced, so the upper half stays clear and the
            // shade ramps from the middle to the bottom edge. This keeps the white stats text
            // readable over any cover.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Color.Transparent,
                                DorvoliaColors.mediaShade.copy(alpha = 0.88f),
                            ),
                        ),
                    ),
            )
            // A narrow translucent dark strip runs along the left edge over the full height.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.12f)),
            )
            // The menu button invokes the same callback as the long press, so either gesture opens
            // the same actions.
            if (onActions != null) {
                IconButton(
                    onClick = onActions,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp)
                        .size(36.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(DorvoliaColors.mediaShade.copy(alpha = 0.65f)),
                ) {
                        Icon(
                            Icons.Filled.MoreVert,
                            contentDescription = "Действия с книгой ${book.title}",
                            modifier = Modifier.size(20.dp),
                            tint = Color.White,
                        )
                }
            }
            // The semantics block gives the stats row a spoken summary of the counts shown here,
            // covering bookmarks only for PDF cards and bookmarks plus quotes otherwise.
            Row(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .padding(12.dp)
                    .semantics {
                        contentDescription = if (pdf) {
                            "PDF · Закладки: ${book.bookmarks}"
                        } else {
                            "Закладки: ${book.bookmarks} · Цитаты: ${book.quotes}"
                        }
                    },
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.BookmarkBorder,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = DorvoliaColors.gold,
                )
                Text("${book.bookmarks}", color = Color.White, style = MaterialTheme.typography.labelMedium)
                // PDF cards show a "PDF" label in place of the quote icon and count.
                if (pdf) {
                    Text("PDF", color = Color.White, style = MaterialTheme.typography.labelMedium)
                } else {
                    Icon(
                        Icons.Outlined.FormatQuote,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Color.White,
                    )
                    Text("${book.quotes}", color = Color.White, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = book.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = colors.ink,
                fontFamily = dorvoliaSerif,
                style = MaterialTheme.typography.titleMedium,
            )
            // The author is copied to a local so the isNullOrBlank check smart-casts it to a
            // non-null String for Text. A null or blank author leaves no empty line under the
            // title.
            val author = book.author
            if (!author.isNullOrBlank()) {
                Text(
                    text = author,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Tapping either the text column or the text block calls onOpen. The edit button appears only when
 * onEdit is given, and the colours default to the reader notes palette.
 */
@Composable
fun ReaderAnnotationCard(
    entry: ReaderAnnotation,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
    colors: ReaderNotesColors = readerNotesColors(),
    onEdit: (() -> Unit)? = null,
) {
    // Any kind that is neither QUOTE nor BOOKMARK gets bookmark styling, no expand button and no
    // text block.
    val isQuote = entry.kind == ReaderAnnotationKind.QUOTE
    val isBookmark = entry.kind == ReaderAnnotationKind.BOOKMARK
    // rememberSaveable keyed on the entry id starts collapsed, survives configuration changes and
    // does not carry one entry's state over to another.
    val expanded = rememberSaveable(entry.id) { mutableStateOf(false) }
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        border = BorderStroke(1.dp, colors.border),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .padding(start = 14.dp)
                        .size(34.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(
                            when {
                                // A quote's badge uses its highlight colour key, falling back to
                                // "yellow" when the key is null.
                                isQuote -> readerHighlightColor(entry.colorKey ?: "yellow")
                                else -> DorvoliaColors.gold
                            }
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        if (isQuote) Icons.Outlined.FormatQuote else Icons.Outlined.BookmarkBorder,
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = if (isQuote) colors.ink else DorvoliaColors.onGold,
                    )
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable(onClick = onOpen)
                        .padding(16.dp),
                ) {
                    // A blank chapter name falls back to a generic label for a saved place.
                    Text(
                        text = entry.chapter.ifBlank { "Сохранённое место" },
                        color = colors.ink,
                        fontFamily = dorvoliaSerif,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        text = entry.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        color = colors.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The fraction is scaled by 100 and truncated by toInt. Example: 0.456 gives
                    // 45, so page 12 reads "Страница 12 · 45% книги". With no page number the
                    // zero-based chapter index is shown plus one, so index 0 reads "Глава 1".
                    val fraction = entry.bookFraction
                    val bookProgress = if (fraction == null) {
                        ""
                    } else {
                        " · ${(fraction * 100f).toInt()}% книги"
                    }
                    val pageLabel = entry.pageNumber?.let { pageNumber ->
                        "Страница $pageNumber$bookProgress"
                    } ?: "Глава ${entry.position.chapterIndex + 1}$bookProgress"
                    Text(
                        text = pageLabel,
                        color = colors.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(
                        text = bookmarkCreatedLabel(entry.createdAt),
                        color = colors.muted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                // Only bookmarks get the expand toggle, because quotes always show their text
                // below.
                if (isBookmark) {
                    IconButton(
                        onClick = { expanded.value = !expanded.value },
                    ) {
                        Icon(
                            if (expanded.value) {
                                Icons.Filled.ExpandLess
                            } else {
                                Icons.Filled.ExpandMore
                            },
                            contentDescription = if (expanded.value) {
                                "Свернуть текст страницы"
                            } else {
                                "Раскрыть текст страницы"
                            },
                            tint = colors.ink,
                        )
                    }
                }
                // The remove callback is called directly on tap, with no confirmation step in this
                // card.
                IconButton(onClick = onRemove) {
                    Icon(
                        Icons.Filled.DeleteOutline,
                        contentDescription = "Удалить запись",
                        tint = colors.muted,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The export selection always uses source "fb2" together with this entry's id.
                BookmarkExportActions(
                    selection = BookmarkExportSelection(source = "fb2", id = entry.id),
                    label = "эту запись",
                )
                if (onEdit != null) {
                    TextButton(
                        onClick = onEdit,
                        modifier = Modifier.padding(horizontal = 14.dp),
                    ) {
                        // The label depends on kind and on whether a note exists. For quotes the
                        // editor covers both the note and the highlight colour.
                        Text(
                            if (isQuote) {
                                if (entry.note.isBlank()) "Добавить заметку · цвет" else "Изменить заметку · цвет"
                            } else {
                                if (entry.note.isBlank()) {
                                    "Добавить комментарий"
                                } else {
                                    "Изменить комментарий"
                                }
                            },
                            color = colors.ink,
                        )
                    }
                }
            }
            // A note is shown only when it is non-blank, so empty or whitespace notes take no
            // space.
            if (entry.note.isNotBlank()) {
                Text(
                    text = entry.note,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    color = colors.ink,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The text block is always shown for quotes and for other entries only while expanded.
            // Tapping it opens the entry, just as the header column does.
            if (isQuote || expanded.value) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 14.dp, end = 14.dp, bottom = 14.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(colors.soft)
                        .clickable(onClick = onOpen)
                        .padding(16.dp),
                ) {
                    // Blank text is replaced by a message saying the page has no text. Quotes use
                    // the serif family, and everything else uses the default bodyLarge family.
                    Text(
                        text = entry.text.ifBlank {
                            "На этой странице нет текста."
                        },
                        color = colors.ink,
                        fontFamily = if (isQuote) dorvoliaSerif else MaterialTheme.typography.bodyLarge.fontFamily,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
        }
    }
}
