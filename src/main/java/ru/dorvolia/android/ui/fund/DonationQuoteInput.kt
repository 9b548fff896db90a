package ru.dorvolia.android.ui.fund

/** Параметры расчёта пожертвования. */
data class DonationQuoteInput(
    val amount: Int,
    val recurring: Boolean,
    val provider: String,
    val foundationSupport: Boolean = false
)
