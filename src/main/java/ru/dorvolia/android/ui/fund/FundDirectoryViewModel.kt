/*
 * Pages one fund section through the gateway into a single StateFlow. loadMore marks the state
 * loading and launches one coroutine that fetches the window at nextOffset and merges it. filter
 * cancels that job, advances the generation, resets the state while keeping only the years, and
 * loads again. A result is applied only if the generation captured at launch is still current.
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
import ru.dorvolia.android.data.fund.FundDirectoryApi
import ru.dorvolia.android.data.fund.FundDirectoryFilter
import ru.dorvolia.android.data.fund.FundDirectoryGateway
import ru.dorvolia.android.data.fund.FundDirectorySection
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.storage.appendCardWindow

/**
 * Постранично загружает раздел фонда; номер генерации отбрасывает ответы,
 * пришедшие после смены фильтра.
 */
class FundDirectoryViewModel(
    private val section: FundDirectorySection,
    private val programmeId: Long? = null,
    private val api: FundDirectoryGateway = FundDirectoryApi(),
) : ViewModel() {
    /**
     * Only filter changes it, so a response whose captured token differs from it is dropped.
     */
    private var generation = 0
    private var request: Job? = null

    private val mutable = MutableStateFlow(FundDirectoryState())
    /** Состояние, которое наблюдают Compose-списки. */
    val state: StateFlow<FundDirectoryState> = mutable.asStateFlow()

    /** Первичная загрузка начинается сразу после создания ViewModel. */
    init { loadMore() }

    /** Публикует фильтр и полностью пересоздаёт операцию. */
    fun filter(value: FundDirectoryFilter) {
        // An equal filter keeps the loaded windows and any running request.
        if (value == mutable.value.filter) return
        request?.cancel()
        generation++
        mutable.value = FundDirectoryState(
            filter = value,
            years = mutable.value.years,
        )
        loadMore()
    }

    /** Добавляет не более одного окна, пока завершение предыдущего не опубликовано. */
    fun loadMore() {
        val current = mutable.value
        // A null offset means the last window has already been merged, so nothing is requested.
        val offset = current.nextOffset ?: return
        // Only one request runs at a time. The state built by filter has loading false, so its
        // restart is not blocked.
        if (current.loading) return
        val token = generation
        mutable.value = current.copy(loading = true, failure = null)
        request = viewModelScope.launch {
            val result = try {
                api.page(section, programmeId, current.filter, offset)
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that a cancelled job ends without publishing a
                // failure.
                throw exception
            } catch (_: Exception) {
                ApiResult.Failure("Не удалось загрузить раздел фонда.")
            }
            if (token != generation) return@launch
            mutable.value = when (result) {
                is ApiResult.Failure -> mutable.value.copy(
                    loading = false, failure = result,
                )
                is ApiResult.Success -> {
                    // The next offset is kept only if it moves forward: at offset 20 a reply of 40
                    // continues paging, while 20 or 10 becomes null and stops it. An empty years
                    // list keeps the previous years.
                    val page = result.value
                    mutable.value.copy(
                        campaigns = appendCardWindow(current.campaigns, page.campaigns) { it.id },
                        payments = appendCardWindow(current.payments, page.payments) { it.id },
                        years = page.years.ifEmpty { current.years },
                        nextOffset = page.nextOffset?.takeIf { it > offset },
                        loading = false, failure = null,
                    )
                }
            }
        }
    }
}
