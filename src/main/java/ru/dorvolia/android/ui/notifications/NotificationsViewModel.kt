/*
 * Exposes a paged notification list: stored history is observed from the repository while network
 * pages are fetched into it by cursor. One state flow holds the visible limit, next cursor, busy
 * flag and failure. A new limit restarts the local query, and refresh runs one request at a time,
 * starting at construction.
 */
package ru.dorvolia.android.ui.notifications

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.notifications.AppNotification
import ru.dorvolia.android.data.notifications.NotificationsRepository

@OptIn(ExperimentalCoroutinesApi::class)
class NotificationsViewModel(private val repository: NotificationsRepository) : ViewModel() {
    private val mutable = MutableStateFlow(NotificationsState())
    val state = mutable.asStateFlow()
    /**
     * Records whether the last failed request was a page load, so retry repeats that kind of
     * request.
     */
    private var pendingMore = false
    /**
     * A plain refresh asked for while busy is queued here and run once from the finally block.
     */
    private var pending = false
    /**
     * Reads one row past the limit: with visibleLimit 20 it asks for 21, and 21 results tell
     * loadMore that stored rows remain. A read error sets failure and shows an empty list.
     */
    val messages: StateFlow<List<AppNotification>> = state.map { it.visibleLimit }.distinctUntilChanged().flatMapLatest { limit ->
        repository.messages(limit + 1).catch { e ->
            if (e is CancellationException) throw e
            mutable.update { it.copy(failure = ApiResult.Failure("Не удалось прочитать историю на устройстве.")) }
            emit(emptyList())
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    init { refresh() }
    fun loadMore() {
        val current = state.value
        // Stored rows are revealed first; the network is asked for the next page only when none
        // remain, nothing is loading, no failure stands and a cursor exists.
        if (messages.value.size > current.visibleLimit) mutable.update { it.copy(visibleLimit = it.visibleLimit + 20) }
        else if (!current.busy && current.failure == null && current.next != null) refresh(more = true)
    }
    fun retry() { refresh(more = pendingMore) }
    fun refresh(more: Boolean = false) {
        if (state.value.busy) { if (!more) pending = true; return }
        // A page load without a cursor does nothing, while a plain refresh fetches from the top
        // with a null cursor.
        val before = if (more) state.value.next ?: return else null
        mutable.update { it.copy(busy = true, failure = null) }
        viewModelScope.launch {
            try {
                when (val result = repository.refresh(before)) {
                    // A returned cursor that is not below the requested one is treated as a failed page load.
                    is ApiResult.Success -> if (before != null && result.value != null && result.value!! >= before) { pendingMore = more; mutable.update { it.copy(failure = ApiResult.Failure("Не удалось загрузить следующую страницу уведомлений.")) } } else { pendingMore = false; mutable.update { it.copy(next = result.value, visibleLimit = it.visibleLimit + if (more) 20 else 0) } }
                    is ApiResult.Failure -> { pendingMore = more; mutable.update { it.copy(failure = result) } }
                }
            } catch (e: CancellationException) { throw e } catch (_: Exception) { pendingMore = more; mutable.update { it.copy(failure = ApiResult.Failure("Не удалось загрузить уведомления.")) } } finally { mutable.update { it.copy(busy = false) }; if (pending) { pending = false; refresh() } }
        }
    }
    fun opened(id: Long): Job = repository.opened(id)
}
