/*
 * Renders one lazy-list entry as a row of media cards. The index selects a chunk of suggestions,
 * and the chunk is mapped with asHomeItem for MediaCardRow. Each card slot is drawn by one
 * SearchGridCardContent, built from the same chunk and callbacks and including onAction.
 */
package ru.dorvolia.android.ui.search

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.search.SearchSuggestion
import ru.dorvolia.android.ui.home.HomeContentAction
import ru.dorvolia.android.ui.home.MediaCardRow

// Элемент ленивого списка: строка медиакарточек из группы найденных записей.
class MediaRowItem(
    private val items: List<List<SearchSuggestion>>,
    private val columns: Int,
    private val fallbackHeight: Dp,
    private val onOpenResult: () -> Unit,
    private val onFile: (Long, Long, String) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onCategory: ((Long, String) -> Unit)?,
    private val context: Context,
    private val onAction: (Long, HomeContentAction) -> Unit,
) {

            @Composable
            operator fun invoke(scope: LazyItemScope, index: Int) {
                // An index outside items throws IndexOutOfBoundsException.
                val chunk = items[index]
                // Unlike the article row, this object is not remembered and is created on every
                // recomposition.
                val content = SearchGridCardContent(chunk, onOpenResult, onFile, onWork, onAuthor, onCategory, context, onAction)
                // The card slot passes on each card and the modifier MediaCardRow supplies,
                // unchanged, to content.
                MediaCardRow(
                    items = chunk.map { it.asHomeItem() },
                    columns = columns,
                    fallbackHeight = fallbackHeight,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    textFundNews = true,
                    card = { card, modifier -> content(card, modifier) },
                )
            }
        }
