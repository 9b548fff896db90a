/*
 * Passes each no-argument call straight to the model's loadMore.
 */
package ru.dorvolia.android.ui.fund

class FundScreenLoadMoreSecond(
    private val model: FundViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.loadMore()
    }
}
