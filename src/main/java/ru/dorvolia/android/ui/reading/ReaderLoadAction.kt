/*
 * Function object that makes the given view model load when invoked.
 */
package ru.dorvolia.android.ui.reading

private class ReaderLoadAction(
    private val viewModel: ReaderViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.load()
    }
}
