/*
 * Turns the view model's refresh into a no-argument callback for UI handlers.
 */
package ru.dorvolia.android.ui.profile

fun profileRefreshReference(viewModel: ProfileModulesViewModel): () -> Unit = {
    viewModel.refresh()
}
