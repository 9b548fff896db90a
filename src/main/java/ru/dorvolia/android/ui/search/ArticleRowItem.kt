/*
 * Renders one lazy-list entry as a row of article cards. The index selects a chunk of suggestions,
 * and each item in the chunk is converted with asHomeItem and passed to HomeArticleRow. The whole
 * row shares one open handler built from the chunk and the callbacks.
 */
package ru.dorvolia.android.ui.search

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.dorvolia.android.data.search.SearchSuggestion
import ru.dorvolia.android.ui.home.HomeArticleRow

// Элемент ленивого списка: строка карточек статей из группы найденных записей.
class ArticleRowItem(
    private val items: List<List<SearchSuggestion>>,
    private val articleColumns: Int,
    private val onOpenResult: () -> Unit,
    private val onFile: (Long, Long, String) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onCategory: ((Long, String) -> Unit)?,
    private val context: Context,
) {

            @Composable
            operator fun invoke(
                scope: LazyItemScope,
                index: Int,
            ) {
                // An index outside items throws IndexOutOfBoundsException.
                val chunk = items[index]
                // The handler is rebuilt only when a callback, the context or the chunk changes. A
                // recomposition with equal inputs therefore passes HomeArticleRow the same
                // instance.
                val onOpen = remember(
                    onOpenResult,
                    onFile,
                    onWork,
                    onAuthor,
                    onCategory,
                    context,
                    chunk,
                ) {
                    SuggestionForCard(
                        chunk,
                        onOpenResult,
                        onFile,
                        onWork,
                        onAuthor,
                        onCategory,
                        context,
                    )
                }

                HomeArticleRow(
                    items = chunk.map { it.asHomeItem() },
                    columns = articleColumns,
                    modifier = Modifier.padding(horizontal = 16.dp),
                    onOpen = onOpen,
                )
            }
        }
