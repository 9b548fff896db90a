/*
 * Runs a paged catalog of fund campaigns and a separate fund overview, and exposes each as a
 * StateFlow for the UI. Construction starts the first catalog page and the overview load. loadMore
 * then appends pages by offset, while chooseSort, chooseKind, refresh and later calls to entered
 * reset the catalog through restart. A generation counter and the stored job let a reset discard
 * catalog responses that belong to an earlier request. A random seed, renewed on each reset, is
 * sent only with the default sort.
 */
package ru.dorvolia.android.ui.fund

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsScreen
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.fund.FundApi
import ru.dorvolia.android.data.fund.FundCampaign
import ru.dorvolia.android.data.fund.FundCatalogPage
import ru.dorvolia.android.data.fund.FundKind
import ru.dorvolia.android.data.fund.FundOverview
import ru.dorvolia.android.data.fund.FundSort
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.storage.appendCardWindow

/**
 * The two loader parameters default to the api's methods and are the only data calls made here, so
 * any suspend function of the same shape can replace them.
 */
class FundViewModel(
    private val api: FundApi = FundApi(),
    private val overviewLoader: suspend () -> ApiResult<FundOverview> = api::overview,
    private val campaignsLoader: suspend (
        offset: Int,
        sort: FundSort,
        kind: FundKind,
        seed: String?,
    ) -> ApiResult<FundCatalogPage> = api::campaigns,
) : ViewModel() {
    private val mutableState = MutableStateFlow(FundCatalogState())
    val state: StateFlow<FundCatalogState> = mutableState.asStateFlow()

    private val mutableOverviewState = MutableStateFlow(FundOverviewState())
    val overview: StateFlow<FundOverviewState> = mutableOverviewState.asStateFlow()

    private var loadingJob: Job? = null
    /**
     * Each restart increments this value, and every catalog load captures it at launch, so a
     * result that arrives after a reset is dropped instead of overwriting the new catalog.
     */
    private var generation = 0
    /**
     * Because the seed changes only in restart, every page of one catalog load is requested with
     * the same seed.
     */
    private var orderSeed = UUID.randomUUID().toString()
    private var enteredOnce = false

    init {
        loadMore()
        refreshOverview()
    }

    // Returns true when the catalog was reloaded; the first entry and non-default sorts leave it as is.
    fun entered(): Boolean {
        if (!enteredOnce) {
            enteredOnce = true
            return false
        }
        if (mutableState.value.sort != FundSort.DEFAULT) return false
        restart()
        return true
    }

    fun refreshOverview() {
        // A second call while a request is in flight is ignored, so at most one overview request
        // runs at a time.
        if (mutableOverviewState.value.loading) return
        mutableOverviewState.value = mutableOverviewState.value.copy(
            loading = true,
            error = null,
            failure = null,
        )
        viewModelScope.launch {
            try {
                // A success builds a fresh state, which clears loading and the error fields. A
                // failure keeps the previous data and records the message together with the
                // failure result.
                mutableOverviewState.value = when (val result = overviewLoader()) {
                    is ApiResult.Success -> FundOverviewState(data = result.value)
                    is ApiResult.Failure -> mutableOverviewState.value.copy(
                        loading = false,
                        error = result.message,
                        failure = result,
                    )
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that clearing the scope ends the coroutine without
                // being shown as an error.
                throw cause
            } catch (_: Exception) {
                // Any other exception gets a fixed message. failure stays null because it was
                // cleared when the request started.
                mutableOverviewState.value = mutableOverviewState.value.copy(
                    loading = false,
                    error = "Не удалось обновить сводку фонда. Попробуйте ещё раз.",
                )
            }
        }
    }

    fun chooseSort(value: FundSort) {
        // Choosing the current sort does nothing: no telemetry event and no reload.
        if (mutableState.value.sort != value) {
            catalogChange(AnalyticsAction.SORT)
            restart(sort = value)
        }
    }

    fun chooseKind(value: FundKind) {
        if (mutableState.value.kind != value) {
            catalogChange(AnalyticsAction.FILTER)
            restart(kind = value)
        }
    }

    fun refresh() = restart()

    private fun restart(
        sort: FundSort = mutableState.value.sort,
        kind: FundKind = mutableState.value.kind,
    ) {
        loadingJob?.cancel()
        generation += 1
        orderSeed = UUID.randomUUID().toString()
        // The old items, offset and flags are discarded, so the loading flag left by the cancelled
        // request cannot block the loadMore that follows.
        mutableState.value = FundCatalogState(sort = sort, kind = kind)
        loadMore()
    }

    fun loadMore() {
        val before = mutableState.value
        // A null nextOffset means the last page is loaded. While a load is running, repeated calls
        // such as scroll triggers return without sending another request.
        val offset = before.nextOffset ?: return
        if (before.loading) return
        val currentGeneration = generation
        mutableState.value = before.copy(loading = true, error = null, failure = null)
        loadingJob = viewModelScope.launch {
            try {
                when (
                    val result = campaignsLoader(
                        offset,
                        before.sort,
                        before.kind,
                        orderSeed.takeIf { before.sort == FundSort.DEFAULT },
                    )
                ) {
                    is ApiResult.Failure -> {
                        if (currentGeneration != generation) return@launch
                        mutableState.value = mutableState.value.copy(
                            loading = false,
                            error = result.message,
                            failure = result,
                        )
                    }

                    is ApiResult.Success -> {
                        if (currentGeneration != generation) return@launch
                        val current = mutableState.value
                        // The next offset is kept only if it moves forward. If offset 20 was
                        // requested and the server answers 20 or 10, the value becomes null and
                        // paging stops rather than repeating a page.
                        val nextOffset = result.value.nextOffset?.takeIf { it > offset }
                        mutableState.value = current.copy(
                            items = appendCardWindow(before.items, result.value.items, FundCampaign::id),
                            nextOffset = nextOffset,
                            loading = false,
                            error = null,
                        )
                    }
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                // The generation check also applies to unexpected exceptions from an outdated
                // request.
                if (currentGeneration != generation) return@launch
                mutableState.value = mutableState.value.copy(
                    loading = false,
                    error = "Не удалось обновить список сборов.",
                )
            }
        }
    }

    /**
     * Sends a CATALOG_CHANGE event for the fund screen. It is called before restart, so the event
     * is reported even if the reload fails.
     */
    private fun catalogChange(action: AnalyticsAction) =
        AppTelemetry.track(
            AnalyticsEvent.CATALOG_CHANGE,
            AnalyticsProperties(screen = AnalyticsScreen.FUND, action = action),
        )
}
