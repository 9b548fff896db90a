/*
 * Renders a column of up to two horizontal rows: author names, each with a bookmark toggle, and
 * then category names. The lists and the set of favorite ids come in from the caller, and every
 * tap goes back out through a callback, so the caller owns favorite state and navigation. A row is
 * left out when its list is empty.
 */
package ru.dorvolia.android.ui.work

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.dorvolia.android.data.work.WorkAuthor
import ru.dorvolia.android.data.work.WorkCategory
import ru.dorvolia.android.ui.components.foreignAgentMarked
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * The categories row is optional: when callers pass no categories, only the authors row can
 * appear.
 */
@Composable
fun WorkAuthors(
    authors: List<WorkAuthor>,
    favorites: Set<Long>,
    onOpen: (WorkAuthor) -> Unit,
    onFavorite: (WorkAuthor) -> Unit,
    categories: List<WorkCategory> = emptyList(),
    onCategory: (WorkCategory) -> Unit = {},
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (authors.isNotEmpty()) {
            LazyRow(Modifier.fillMaxWidth().testTag("work-authors"), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Author ids serve as LazyRow keys, so they must be distinct within the list.
                items(authors, key = { it.id }) { author ->
                    val favorite = author.id in favorites
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                        // The name is capped at 280dp on a single line with an ellipsis, so a long
                        // name cannot crowd out the rest of the row. The minimum height of 40dp
                        // matches the bookmark button beside it.
                        Text(
                            author.name.foreignAgentMarked(author.foreignAgentNotice),
                            Modifier
                                .clickable(role = Role.Button) { onOpen(author) }
                                .widthIn(max = 280.dp)
                                .heightIn(min = 40.dp)
                                .padding(vertical = 10.dp),
                            color = DorvoliaColors.ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Tapping only reports the author. The icon changes only after the caller
                        // adds the author's id to, or removes it from, favorites and recomposes.
                        IconButton(onClick = { onFavorite(author) }, modifier = Modifier.size(40.dp)) {
                            // The icon and its content description are chosen from the same flag,
                            // so screen readers announce the action that a tap would request.
                            Icon(if (favorite) Icons.Default.Bookmark else Icons.Default.BookmarkBorder, if (favorite) "Убрать автора из избранного" else "Добавить автора в избранное", Modifier.size(15.dp), tint = DorvoliaColors.goldInk)
                        }
                    }
                }
            }
        }
        if (categories.isNotEmpty()) {
            LazyRow(Modifier.fillMaxWidth().testTag("work-categories"), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The key joins id, href and name, so categories that share an id still get
                // distinct keys. For example, id 5, href null and name "Поэзия" give
                // "5:null:Поэзия".
                items(categories, key = { "${it.id}:${it.href}:${it.name}" }) { category ->
                    Text(
                        category.name,
                        Modifier
                            .clickable(enabled = category.href != null, onClickLabel = "Категория: ${category.name}", role = Role.Button) { onCategory(category) }
                            .widthIn(max = 280.dp)
                            .heightIn(min = 36.dp)
                            .padding(vertical = 8.dp),
                        color = DorvoliaColors.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
