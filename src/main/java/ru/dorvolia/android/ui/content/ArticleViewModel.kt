/*
 * Loads one article and exposes loading, the page, a failure and any saved reading position as a
 * StateFlow. Each accepted load call cancels the previous request, bumps a revision counter and
 * launches a coroutine that reads the position, fetches the page, then publishes only if no newer
 * load began. Read and fetch errors become null or a Failure, while cancellation is rethrown.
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
import ru.dorvolia.android.data.content.ArticlePosition
import ru.dorvolia.android.data.content.ContentPage
import ru.dorvolia.android.data.network.ApiResult

internal class ArticleViewModel(
    private val url: String,
    private val load: suspend () -> ApiResult<ContentPage>,
    private val readPosition: suspend (String) -> ArticlePosition?,
    private val onOpened: (ContentPage) -> Unit = {},
) : ViewModel() {

    private val mutable = MutableStateFlow(ArticleState())
    val state: StateFlow<ArticleState> = mutable.asStateFlow()

    // Null until the first load, so the first call never matches the guard below.
    private var positionEnabled: Boolean? = null
    private var request: Job? = null
    private var revision: Int = 0

    fun load(rememberPosition: Boolean, forceRefresh: Boolean = false) {
        // Skips a repeat call with the same setting while a request runs, or after loading ends
        // unless forceRefresh is set; a changed rememberPosition always restarts.
        if (positionEnabled == rememberPosition && (request?.isActive == true || (!forceRefresh && !mutable.value.loading))) return
        positionEnabled = rememberPosition
        // The ticket lets the check below drop output from a superseded request.
        val ticket = ++revision
        request?.cancel()
        mutable.value = mutable.value.copy(loading = true, failure = null)
        request = viewModelScope.launch {
            val saved = if (rememberPosition) position(url) else null
            val result = try {
                load()
            } catch (exception: CancellationException) {
                // Rethrown so a cancelled request ends quietly instead of publishing the failure
                // message.
                throw exception
            } catch (_: Exception) {
                ApiResult.Failure("Не удалось открыть статью. Попробуйте ещё раз.")
            }
            // News pages never carry a reading position.
            val currentPosition = if (result is ApiResult.Success && result.value.kind == "fond_news") {
                null
            } else if (rememberPosition && result is ApiResult.Success) {
                // Prefers the position stored under the page's webUrl, falling back to the one
                // read for url when webUrl or its position is null.
                result.value.webUrl?.let { position(it) } ?: saved
            } else {
                saved
            }
            // A newer load has bumped revision, and publishing now would overwrite its state.
            if (ticket != revision) return@launch
            // On failure the previous page stays and only loading, failure and position change.
            mutable.value = when (result) {
                is ApiResult.Success -> ArticleState(
                    page = result.value,
                    loading = false,
                    savedPosition = currentPosition,
                ).also { onOpened(result.value) }

                is ApiResult.Failure -> mutable.value.copy(loading = false, failure = result, savedPosition = saved)
            }
        }
    }

    // Any read error other than cancellation counts as no saved position.
    private suspend fun position(address: String): ArticlePosition? = try {
        readPosition(address)
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        null
    }
}
