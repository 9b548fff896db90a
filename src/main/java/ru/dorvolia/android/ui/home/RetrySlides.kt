/*
 * A no-argument callback that calls the view model's retrySlides each time.
 */
package ru.dorvolia.android.ui.home

internal class RetrySlides(
    private val homeViewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() = homeViewModel.retrySlides()
}
