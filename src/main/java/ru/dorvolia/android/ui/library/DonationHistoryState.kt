/*
 * Pairs a paged list of donation groups with per-key paged payment lists, tagged with an optional
 * owner and a generation number that defaults to -1.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.profile.DonationHistoryGroup
import ru.dorvolia.android.data.profile.DonationHistoryPayment

data class DonationHistoryState(
    val owner: String? = null,
    val generation: Long = -1L,
    val groups: DonationHistoryPanel<DonationHistoryGroup> = DonationHistoryPanel(),
    val payments: Map<String, DonationHistoryPanel<DonationHistoryPayment>> = emptyMap(),
)
