/*
 * Exposes HomeViewModel.retryTopics as a no-argument callback object.
 */
package ru.dorvolia.android.ui.home

private class RetryTopicsAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryTopics()
}
