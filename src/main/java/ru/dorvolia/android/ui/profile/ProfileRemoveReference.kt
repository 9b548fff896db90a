/*
 * Turns the view model's remove into a callback taking the item id.
 */
package ru.dorvolia.android.ui.profile

fun profileRemoveReference(viewModel: ProfileModulesViewModel): (String) -> Unit = { id ->
    viewModel.remove(id)
}
