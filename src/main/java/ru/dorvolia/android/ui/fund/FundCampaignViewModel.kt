/*
 * Loads one campaign's detail by id and publishes each outcome through a read-only state flow.
 * Construction starts the first load, and later refresh calls reload it; success replaces the
 * whole state and fires the opened callback.
 */
package ru.dorvolia.android.ui.fund

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.fund.FundApi
import ru.dorvolia.android.data.fund.FundCampaignDetail
import ru.dorvolia.android.data.network.ApiResult

class FundCampaignViewModel(
    private val id: Long,
    private val load: suspend (Long) -> ApiResult<FundCampaignDetail> = { FundApi().campaign(it) },
    private val onOpened: (FundCampaignDetail) -> Unit = {}
) : ViewModel() {
    private val mutable = MutableStateFlow(FundCampaignState())
    private var request: Job? = null
    val state: StateFlow<FundCampaignState> = mutable.asStateFlow()

    init { refresh() }

    fun refresh() {
        // A refresh while a load is still active is ignored, so only one request runs at a time.
        if (request?.isActive == true) return
        // Keeps any detail already shown while clearing the previous failure.
        mutable.value = mutable.value.copy(loading = true, failure = null)
        request = viewModelScope.launch {
            mutable.value = when (val result = try {
                load(id)
            } catch (cause: CancellationException) {
                // Rethrown so that cancelling the scope still stops the coroutine instead of
                // turning into a failure.
                throw cause
            } catch (_: Exception) {
                ApiResult.Failure("Не удалось открыть историю. Попробуйте ещё раз.")
            }) {
                is ApiResult.Success -> FundCampaignState(result.value, false, null).also {
                    // Runs after every successful load, refreshes included.
                    onOpened(result.value)
                }
                is ApiResult.Failure -> mutable.value.copy(loading = false, failure = result)
            }
        }
    }
}
