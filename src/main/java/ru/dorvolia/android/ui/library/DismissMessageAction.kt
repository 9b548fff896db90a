package ru.dorvolia.android.ui.library

/** Message-dismissal action for the personal books view model. */
internal class DismissMessageAction(private val receiver: PersonalBooksViewModel) : () -> Unit {
    /**
     * Each call forwards to dismissMessage; the instance holds no other state.
     */
    override fun invoke() = receiver.dismissMessage()
}
