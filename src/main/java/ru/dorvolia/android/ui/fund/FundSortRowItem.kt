/*
 * Renders one sort option as a text filter, reading the shared catalog state to decide whether it
 * is active.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import ru.dorvolia.android.data.fund.FundSort

class FundSortRowItem(
    private val items: List<FundSort>,
    private val model: FundViewModel,
    private val state: State<FundCatalogState>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val sort = items[index]
        // Clicking hands this sort to the model's chooseSort.
        FundTextFilter(
            title = sort.title,
            active = state.value.sort == sort,
            icon = sort.filterIcon(),
            onClick = { model.chooseSort(sort) },
        )
    }
}
