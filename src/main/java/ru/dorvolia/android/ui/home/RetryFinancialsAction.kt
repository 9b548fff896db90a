/*
 * Exposes HomeViewModel.retryFinancials as a no-argument callback object.
 */
package ru.dorvolia.android.ui.home

private class RetryFinancialsAction(private val viewModel: HomeViewModel) : () -> Unit {
    override fun invoke() = viewModel.retryFinancials()
}
