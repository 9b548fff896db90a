/*
 * Behaves like RequestMediaDescription: each item goes straight to the view model's
 * requestMediaDescription.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeItem

internal class RequestMediaDescriptionAlt(
    private val homeViewModel: HomeViewModel,
) : (HomeItem) -> Unit {
    override fun invoke(item: HomeItem) {
    homeViewModel.requestMediaDescription(item)
    }
}
