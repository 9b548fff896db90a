/*
 * A no-argument callback that calls the view model's retryBlocks each time.
 */
package ru.dorvolia.android.ui.home

internal class RetryBlocks(
    private val homeViewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() = homeViewModel.retryBlocks()
}
