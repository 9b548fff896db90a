/*
 * Draws a horizontal rail of the user's own imported books, always led by an import tile. The
 * state's books are prefixed with a Unit marker, handed to HomeRail with stable keys, and each
 * item is drawn in the content lambda: the marker as the import tile, every PersonalBook as a
 * cover card. The busy flag is read in three places: it disables the import tile and each card's
 * remove button, and it swaps the plus icon for a spinner. Taps go out through the callbacks
 * (onImport, onOpen with the bookId, onRemove with the whole book), and cover files are looked up
 * through the store.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.io.File
import ru.dorvolia.android.data.reading.PersonalBook
import ru.dorvolia.android.data.reading.PersonalBooksStore
import ru.dorvolia.android.ui.home.HomeRail
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSerif

@Composable
internal fun PersonalBooksRail(
    state: PersonalBooksState,
    store: PersonalBooksStore,
    inset: Dp,
    width: Dp,
    onImport: () -> Unit,
    onOpen: (Long) -> Unit,
    onRemove: (PersonalBook) -> Unit,
) {
    // The tile height is a fixed 166dp cover area plus a 98dp text area scaled by the font scale,
    // which is clamped to at least 1 so the text area grows but never shrinks. At fontScale 1.3
    // this gives 166 + 127.4 = 293.4dp; at 0.85 it stays 264dp.
    val height = 166.dp + 98.dp * LocalDensity.current.fontScale.coerceAtLeast(1f)
    // The Unit entry is the import tile. It always comes first, so with no books the rail still
    // holds one item.
    val items = listOf<Any>(Unit) + state.books
    // Плитка импорта (Unit) получает ключ "add", книги — свой bookId.
    val rememberedItemKey = remember { { item: Any -> (item as? PersonalBook)?.bookId ?: "add" } }
    // The key lambda is remembered, so the same instance reaches HomeRail on every recomposition.
    // Books are keyed by their bookId and the import tile by "add", so those values must not
    // collide.
    HomeRail(
        items = items,
        inset = inset,
        railKey = "personal-books",
        key = rememberedItemKey,
        emphasizeCenter = false,
    ) { item ->
        val book = item as? PersonalBook
        // One shape is shared by the import surface and the book cards, so both kinds of tile have
        // the same rounded outline.
        val shape = RoundedCornerShape(18.dp)
        // Only the leading Unit entry fails the cast, so a null book here means this is the import
        // tile.
        if (book == null) {
            // The surface is disabled while busy, so a second import cannot start while one is
            // still running.
            Surface(
                onClick = onImport,
                modifier = Modifier
                    .width(width)
                    .height(height)
                    .testTag("personal-books-import"),
                enabled = !state.busy,
                shape = shape,
                color = DorvoliaColors.surface,
                border = BorderStroke(1.dp, DorvoliaColors.goldInk.copy(alpha = 0.22f)),
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(52.dp)
                            .background(DorvoliaColors.gold, RoundedCornerShape(16.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // While busy, the spinner replaces the plus icon inside the same 52dp gold
                        // box, so the layout does not jump.
                        if (state.busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(26.dp),
                                color = DorvoliaColors.onGold,
                                strokeWidth = 2.dp,
                            )
                        } else {
                            Icon(
                                imageVector = Icons.Outlined.Add,
                                contentDescription = "Добавить свою книгу PDF или FB2",
                                modifier = Modifier.size(30.dp),
                                tint = DorvoliaColors.onGold,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The label follows the busy flag along with the icon, so both switch
                    // together.
                    Text(
                        text = if (state.busy) "Добавляем…" else "Добавить книгу",
                        color = DorvoliaColors.ink,
                        fontSize = 17.sp,
                        fontFamily = dorvoliaSerif,
                        lineHeight = 22.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Static hint listing the accepted formats; the embedded newline splits it
                    // into two lines.
                    Text(
                        text = "PDF, FB2 или FB2.ZIP\nНа этом телефоне",
                        color = DorvoliaColors.muted,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
        } else {
            // The initial value comes from store.cover(book), called during composition, so an
            // existing cover can show on the first frame. The producer then calls
            // store.cover(book.bookId) and reruns whenever bookId or coverName changes. A null
            // result leaves only the placeholder icon.
            val cover by produceState<File?>(store.cover(book), book.bookId, book.coverName) {
                value = store.cover(book.bookId)
            }
            // clip comes before combinedClickable, so the press indication is bounded by the
            // rounded shape. A tap opens the book by id, and a long press removes it through the
            // same onRemove as the close button.
            Card(
                modifier = Modifier
                    .width(width)
                    .height(height)
                    .clip(shape)
                    .combinedClickable(
                        onLongClickLabel = "Удалить книгу с телефона",
                        onLongClick = { onRemove(book) },
                        onClick = { onOpen(book.bookId) },
                    )
                    .testTag("personal-book:${book.bookId}"),
                shape = shape,
                colors = CardDefaults.cardColors(containerColor = DorvoliaColors.surface),
            ) {
                // This 166dp area matches the fixed part of the height computed above, so the text
                // column below gets exactly the font-scaled remainder.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(166.dp)
                        .background(DorvoliaColors.videoSurface),
                    contentAlignment = Alignment.Center,
                ) {
                    // The placeholder is drawn first in the Box, so a loaded cover image paints
                    // over it and it stays visible only when there is no cover or the image has
                    // not drawn.
                    Icon(
                        imageVector = Icons.Outlined.Book,
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                        tint = DorvoliaColors.muted,
                    )
                    // A format of exactly lowercase "pdf" gets Fit, so the whole page stays
                    // visible with letterboxing. Every other format is cropped to fill the area.
                    cover?.let { file ->
                        AsyncImage(
                            model = file,
                            contentDescription = "Обложка книги ${book.title}",
                            modifier = Modifier.fillMaxSize(),
                            contentScale = if (book.format == "pdf") ContentScale.Fit else ContentScale.Crop,
                        )
                    }
                    // The button is declared after the image, so it sits on top of the cover at
                    // the top-end corner. It is disabled while busy, but the long press on the
                    // card does not check busy.
                    IconButton(
                        onClick = { onRemove(book) },
                        modifier = Modifier.align(Alignment.TopEnd),
                        enabled = !state.busy,
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = "Удалить книгу ${book.title} с телефона",
                            modifier = Modifier
                                .background(DorvoliaColors.surface.copy(alpha = 0.94f), RoundedCornerShape(20.dp))
                                .padding(4.dp),
                            tint = DorvoliaColors.ink,
                        )
                    }
                }
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = book.title,
                        color = DorvoliaColors.ink,
                        fontSize = 15.sp,
                        lineHeight = 18.sp,
                        fontFamily = dorvoliaSerif,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A null author falls back to a generic label, so this line is never empty.
                    Text(
                        text = book.author ?: "Своя книга",
                        color = DorvoliaColors.muted,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The stored format is uppercased for the badge: a book with format "fb2"
                    // shows "FB2 · БЕЗ СЕТИ".
                    Text(
                        text = "${book.format.uppercase()} · БЕЗ СЕТИ",
                        color = DorvoliaColors.goldInk,
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                    )
                }
            }
        }
    }
}
