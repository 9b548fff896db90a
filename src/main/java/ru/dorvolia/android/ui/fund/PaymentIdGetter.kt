package ru.dorvolia.android.ui.fund

import ru.dorvolia.android.data.fund.FundPayment

// Property reference `FundPayment::id`, used as a list item key.
internal object PaymentIdGetter : (FundPayment) -> Long {
    /**
     * Ids must be unique within one list to serve as item keys.
     */
    override fun invoke(p: FundPayment): Long = p.id
}
