package ru.dorvolia.android.ui.library

import kotlinx.coroutines.awaitCancellation

/**
 * Keeps both ViewModels active until the coroutine is cancelled, then deactivates them.
 */
internal class ActiveSession(
    private val model: MineViewModel,
    private val donations: DonationHistoryViewModel,
) {
    suspend operator fun invoke() {
        model.setActive(true)
        donations.setActive(true)
        try {
            // Suspends until cancelled; the finally block then deactivates both models, in the
            // same order.
            awaitCancellation()
        } finally {
            model.setActive(false)
            donations.setActive(false)
        }
    }
}
