/*
 * Sends each chosen HomeFundSort to the view model's selectFundSort, as a reusable callback
 * object.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeFundSort

private class SelectFundSortAction(private val viewModel: HomeViewModel) : (HomeFundSort) -> Unit {
    override fun invoke(sort: HomeFundSort) = viewModel.selectFundSort(sort)
}
