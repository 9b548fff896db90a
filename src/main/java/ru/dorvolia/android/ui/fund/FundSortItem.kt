package ru.dorvolia.android.ui.fund

import androidx.compose.runtime.Composable

import ru.dorvolia.android.data.fund.FundSort

/** One sort chip of the catalogue; the entry equal to state.sort shows as selected. */
@Composable
fun FundSortItem(sort: FundSort, model: FundViewModel, state: FundCatalogState) {
    FundTextFilter(
        title = sort.title,
        active = state.sort == sort,
        icon = sort.filterIcon(),
        onClick = { model.chooseSort(sort) },
    )
}
