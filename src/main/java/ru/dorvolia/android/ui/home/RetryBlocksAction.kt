/*
 * Exposes HomeViewModel.retryBlocks as a no-argument callback object.
 */
package ru.dorvolia.android.ui.home

private class RetryBlocksAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryBlocks()
}
