package ru.dorvolia.android.ui.fund

/** How a donation checkout start ended. */
sealed interface DonationLaunchResult {
    /** The checkout opened outside the app. */
    data object Opened : DonationLaunchResult

    /** The checkout page is shown inside the app (SBP). */
    data class InApp(val url: String) : DonationLaunchResult

    data class Failed(val message: String) : DonationLaunchResult
}
