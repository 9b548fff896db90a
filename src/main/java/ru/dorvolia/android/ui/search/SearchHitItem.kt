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
    private val onFile: (row: SearchSuggestion, openMedia: () -> Unit, openText: () -> Unit) -> Unit,
    private val onWork: (SearchSuggestion) -> Unit,
    private val onAuthor: (SearchSuggestion, authorSlug: String) -> Unit,
    private val onCategory: (SearchSuggestion, category: String) -> Unit,
    private val context: Context,
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Here the index counts single results in a flat list, not rows.
        val item = items[index]
        // Keyed on the item and every callback, so the same action object survives recomposition
        // until one of these inputs changes.
        val onOpen = remember(
            onOpenResult,
            onFile,
            onWork,
            onAuthor,
            onCategory,
            context,
            item,
        ) {
            HitOpenAction(
                item,
                onOpenResult,
                onFile,
                onWork,
                onAuthor,
                onCategory,
                context,
            )
        }
        // Depends only on the item, onOpenResult and onWork, so it is rebuilt less often than
        // onOpen.
        val onOpenSeason = remember(item, onOpenResult, onWork) {
            HitWorkAction(
                item,
                onOpenResult,
                onWork,
            )
        }

        SearchFileCard(
            hit = item,
            onOpen = onOpen,
            modifier = Modifier.padding(horizontal = 16.dp),
            onOpenSeasonText = onOpenSeason,
        )
    }
}
