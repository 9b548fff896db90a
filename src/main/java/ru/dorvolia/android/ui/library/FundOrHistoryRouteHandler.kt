package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.profile.DonationHistoryGroup

/** С известным получателем открывает маршрут «fund:<id>», иначе вызывает onFund. */
internal class FundOrHistoryRouteHandler(
    private val onFund: () -> Unit,
    private val onHistoryRoute: (String) -> Unit,
) : (DonationHistoryGroup) -> Unit {
    override fun invoke(group: DonationHistoryGroup) {
        // let returns Unit for a known id, so onFund runs only when recipientId is null.
        group.recipientId?.let { onHistoryRoute("fund:$it") } ?: onFund()
    }
}
