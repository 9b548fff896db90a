/*
 * Drives a catalog screen for one publication kind. It loads the taxonomy when created and on
 * retry, loads pages of items by offset, and publishes everything through one state flow. A filter
 * change cancels the running page request, bumps a generation counter and restarts paging from a
 * fresh state that keeps only the taxonomy fields. Page loads go through one stored job, and a
 * result is discarded if the generation changed while it was in flight. Any non-cancellation
 * exception from the gateway becomes a failure with a fixed message.
 */
package ru.dorvolia.android.ui.content

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsContent
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.analytics.AnalyticsScreen
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.content.PublicationCatalogApi
import ru.dorvolia.android.data.content.PublicationCatalogGateway
import ru.dorvolia.android.data.content.PublicationFilter
import ru.dorvolia.android.data.content.PublicationKind
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.storage.appendCardWindow

/**
 * The initial filter, which may be null, seeds the first state, so the page load started in init
 * already uses it.
 */
class PublicationCatalogViewModel(
    private val kind: PublicationKind,
    private val api: PublicationCatalogGateway = PublicationCatalogApi(),
    initialFilter: PublicationFilter? = null,
) : ViewModel() {
    /**
     * The single source of screen state; each update replaces the value with a modified copy or a
     * new instance.
     */
    private val mutable = MutableStateFlow(
        PublicationCatalogState(filter = initialFilter),
    )

    val state: StateFlow<PublicationCatalogState> =
        mutable.asStateFlow()

    /**
     * Holds the latest page job; loadMore refuses to start another while it is active, and select
     * cancels it.
     */
    private var request: Job? = null

    // Bumped on every filter change so that results of older requests are ignored.
    private var generation = 0

    /**
     * Both loads start at construction; retry = true lets the first page load skip the error and
     * hasMore guard.
     */
    init {
        retryTaxonomy()
        loadMore(retry = true)
    }

    /**
     * No job is stored here, so repeated calls each launch a request and whichever finishes last
     * sets the taxonomy fields.
     */
    fun retryTaxonomy() {
        viewModelScope.launch {
            // Clears both error fields before the request so the old failure is no longer shown
            // during the retry.
            mutable.value =
                mutable.value.copy(
                    taxonomyError =
                        null,
                    taxonomyFailure = null,
                )

            when (
                val result =
                    safely {
                        api.taxonomy(
                            kind,
                        )
                    }
            ) {
                is ApiResult.Success ->
                    mutable.value =
                        mutable.value.copy(
                            taxonomy =
                                result.value,
                            taxonomyError =
                                null,
                        )

                is ApiResult.Failure ->
                    mutable.value =
                        mutable.value.copy(
                            taxonomyError =
                                result.message,
                            taxonomyFailure =
                                result,
                        )
            }
        }
    }

    fun select(
        filter:
        PublicationFilter?,
    ) {
        // Selecting the current filter again does nothing: no telemetry, no cancel and no reload.
        if (
            filter ==
            mutable.value.filter
        ) {
            return
        }

        AppTelemetry.track(
            AnalyticsEvent
                .CATALOG_CHANGE,
            AnalyticsProperties(
                screen =
                    AnalyticsScreen
                        .CATALOG,
                content =
                    AnalyticsContent
                        .ARTICLE,
                action =
                    AnalyticsAction
                        .FILTER,
            ),
        )

        // Any in-flight loadMore captured the old value, so it drops its result even if
        // cancellation does not stop it first.
        generation++

        request?.cancel()

        // A new state, not a copy: items, offset, paging flags and page errors return to the
        // constructor defaults, while the taxonomy and its error carry over.
        mutable.value =
            PublicationCatalogState(
                taxonomy =
                    mutable.value
                        .taxonomy,
                filter = filter,
                taxonomyError =
                    mutable.value
                        .taxonomyError,
                taxonomyFailure =
                    mutable.value
                        .taxonomyFailure,
            )

        // The cancelled job reports isActive as false, so the active-request guard does not block
        // this load.
        loadMore(retry = true)
    }

    fun loadMore(
        retry: Boolean = false,
    ) {
        val current =
            mutable.value
        val activeRequest =
            request

        // Only one page request runs at a time; calls made during a load are ignored, not queued.
        if (
            activeRequest
                ?.isActive == true
        ) {
            return
        }

        // Without retry, an earlier page error or an exhausted list stops paging; retry bypasses
        // both checks.
        if (
            !retry &&
            (
                current.error != null ||
                    !current.hasMore
                )
        ) {
            return
        }

        val token = generation

        // The filter and offset used by the request come from this same snapshot.
        mutable.value =
            current.copy(
                loading = true,
                error = null,
                failure = null,
            )

        request =
            viewModelScope.launch {
                val result =
                    safely {
                        api.page(
                            kind =
                                kind,
                            filter =
                                current.filter,
                            offset =
                                current.nextOffset,
                        )
                    }

                // Example: a request launched at generation 3 finishes after select raised it to
                // 4, so it neither appends items nor clears loading; the newer request owns the
                // state.
                if (
                    token !=
                    generation
                ) {
                    return@launch
                }

                when (result) {
                    is ApiResult.Success -> {
                        val page =
                            result.value
                        val next =
                            page.nextOffset

                        // New items are combined with the snapshot's items by appendCardWindow,
                        // keyed by id. For hasMore, if the page says more exist and next is 40
                        // against a current offset of 20, paging continues; if next is 20 or null,
                        // it stops and the offset stays at 20.
                        mutable.value =
                            mutable.value
                                .copy(
                                    items =
                                        appendCardWindow(
                                            current.items,
                                            page.items,
                                        ) { it.id },
                                    loading =
                                        false,
                                    hasMore =
                                        page.hasMore &&
                                            next !=
                                            null &&
                                            next >
                                            current.nextOffset,
                                    nextOffset =
                                        next ?: current.nextOffset,
                                )
                    }

                    is ApiResult.Failure -> {
                        // Items and offset are left unchanged, so a later loadMore(retry = true)
                        // requests the same offset again.
                        mutable.value =
                            mutable.value
                                .copy(
                                    loading =
                                        false,
                                    error =
                                        result.message,
                                    failure =
                                        result,
                                )
                    }
                }
            }
    }

    /**
     * Turns thrown exceptions into Failure so callers only handle ApiResult; cancellation is
     * rethrown so a cancelled job stops instead of writing an error into state.
     */
    private suspend fun <T> safely(
        block:
        suspend () -> ApiResult<T>,
    ): ApiResult<T> =
        try {
            block()
        } catch (
            cause: CancellationException,
        ) {
            throw cause
        } catch (
            cause: Exception,
        ) {
            // The caught exception is dropped; only this fixed message reaches the state.
            ApiResult.Failure(
                "Не удалось загрузить публикации.",
            )
        }
}
