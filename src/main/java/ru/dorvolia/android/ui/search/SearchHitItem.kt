/*
 * Renders one lazy-list entry as a single search-result card. The index picks a suggestion, two
 * remembered handlers are built from it, and SearchFileCard receives them as onPlay and onWork.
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

// Элемент ленивого списка: карточка одной найденной записи.
class SearchHitItem(
    private val items: List<SearchSuggestion>,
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
        val item = items[index]
        // Rebuilt only when a callback, the context or the item changes, so equal inputs keep the
        // same handler across recompositions.
        val onOpen = remember(
            onOpenResult,
            onFile,
            onWork,
            onAuthor,
            onCategory,
            context,
            item,
        ) {
            OpenSuggestionAction(
                item,
                onOpenResult,
                onFile,
                onWork,
                onAuthor,
                onCategory,
                context,
            )
        }
        // Keyed only on the three values OpenWorkResult receives, so changes to onFile, onAuthor,
        // onCategory or context do not rebuild it.
        val onOpenSeason = remember(item, onOpenResult, onWork) {
            OpenWorkResult(
                item,
                onOpenResult,
                onWork,
            )
        }

        SearchFileCard(
            hit = item,
            modifier = Modifier.padding(horizontal = 16.dp),
            onPlay = onOpen,
            onWork = onOpenSeason,
        )
    }
}
