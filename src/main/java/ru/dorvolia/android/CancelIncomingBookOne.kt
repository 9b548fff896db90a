/*
 * Wraps the view model's cancel call as a no-argument callback.
 */
package ru.dorvolia.android

import ru.dorvolia.android.ui.library.IncomingPersonalBookViewModel

private class CancelIncomingBookOne(private val viewModel: IncomingPersonalBookViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancel()
}
