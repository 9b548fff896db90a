/*
 * Loads one work for display. Each call to load starts a single coroutine that first shows an
 * offline copy, then the network result, and fetches recommendations only after a successful page
 * fetch. The stored job and workId make a repeated call for an id that is still loading do
 * nothing, and a call for a new id cancels the earlier job.
 */
package ru.dorvolia.android.ui.work

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.offline.OfflineStore
import ru.dorvolia.android.data.work.WorkApi

public class WorkViewModel(private val api: WorkApi = WorkApi()) : ViewModel() {
  private val mutableState = MutableStateFlow(WorkUiState())
  public val state: StateFlow<WorkUiState> = mutableState.asStateFlow()
  private var workId: Long? = null
  private var job: Job? = null

  public fun load(id: Long, offline: OfflineStore) {
    // A repeat call returns early only while its job is active, so the same id can be reloaded
    // once the job has finished or been cancelled.
    if (workId == id && job?.isActive == true) return
    job?.cancel()
    workId = id
    // Keeps the previous page on screen during loading, even if it belongs to another work.
    mutableState.value = WorkUiState(loading = true, page = mutableState.value.page)
    job = viewModelScope.launch {
      // Сначала показывается сохранённая копия, затем её заменяет ответ сети.
      val cached = try {
        offline.cachedWork(id)
      } catch (error: CancellationException) {
        // Cancellation is rethrown so the job really stops instead of treating it as a missing
        // cache entry.
        throw error
      } catch (_: Exception) {
        null
      }
      // The copy is shown only if the screen is not already showing this id, so a reload never
      // swaps a fresh page for an older copy.
      if (cached != null && mutableState.value.page?.id != id) {
        mutableState.value = WorkUiState(loading = true, page = cached)
      }
      val network = api.get(id)
      mutableState.value = when (network) {
        is ApiResult.Success -> WorkUiState(loading = false, page = network.value)
        is ApiResult.Failure -> WorkUiState(
          loading = false,
          page = cached ?: mutableState.value.page?.takeIf { it.id == id },
          error = if (cached == null) network.message else "Показана сохранённая копия. Повторить загрузку",
          failure = network,
        )
      }
      // Recommendations are skipped after any failure, even when a cached page is shown.
      if (mutableState.value.page?.id != id || mutableState.value.failure != null) return@launch
      val recommendations = api.recommendations(id)
      if (recommendations is ApiResult.Success) {
        mutableState.value = mutableState.value.copy(recommendations = recommendations.value)
      }
    }
  }
}
