/*
 * A no-argument callback that calls the view model's retryFeed each time.
 */
package ru.dorvolia.android.ui.home

internal class RetryFeed(
    private val homeViewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() = homeViewModel.retryFeed()
}
