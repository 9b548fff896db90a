/*
 * Turns the view model into an item callback that forwards each item to requestMediaDescription.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeItem

internal class RequestMediaDescription(
    private val homeViewModel: HomeViewModel,
) : (HomeItem) -> Unit {
    override fun invoke(item: HomeItem) {
    homeViewModel.requestMediaDescription(item)
    }
}
