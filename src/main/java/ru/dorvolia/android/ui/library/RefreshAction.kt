package ru.dorvolia.android.ui.library

/** Refresh action for the donation history. */
internal class RefreshAction(private val receiver: DonationHistoryViewModel) : () -> Unit {
    /**
     * Each call triggers refresh on the held donation history model.
     */
    override fun invoke() = receiver.refresh()
}
