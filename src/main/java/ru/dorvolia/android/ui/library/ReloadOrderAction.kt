package ru.dorvolia.android.ui.library

/** Reload-order action for the mine view model. */
internal class ReloadOrderAction(private val receiver: MineViewModel) : () -> Unit {
    /**
     * Forwards each call to reloadOrder on the held view model.
     */
    override fun invoke() = receiver.reloadOrder()
}
