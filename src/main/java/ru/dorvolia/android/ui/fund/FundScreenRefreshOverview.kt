/*
 * Passes each no-argument call on to the model's refreshOverview.
 */
package ru.dorvolia.android.ui.fund

class FundScreenRefreshOverview(
    private val model: FundViewModel,
) : Function0<Unit> {
    override fun invoke() {
        model.refreshOverview()
    }
}
