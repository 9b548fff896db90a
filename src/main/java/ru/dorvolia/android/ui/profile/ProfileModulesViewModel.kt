/*
 * Keeps the signed-in owner's library modules in a StateFlow and lets the UI list, remove and
 * upload them. Each change of owner id or generation replaces the whole state, keyed by
 * "ownerId:generation", and cancels the running action. Every action goes through action(), which
 * blocks overlapping runs, takes a token, captures the owner key and launches a coroutine. Results
 * are written only while current() confirms the same owner is still signed in.
 */
package ru.dorvolia.android.ui.profile

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.bible.BibleLibraryApi
import ru.dorvolia.android.data.network.ApiResult

public class ProfileModulesViewModel(private val auth: AuthSessionManager) : ViewModel() {
    private val api = BibleLibraryApi()
    private val mutable = MutableStateFlow(ProfileModulesState())
    public val state: StateFlow<ProfileModulesState> = mutable.asStateFlow()
    /**
     * Holds only the most recently launched action, so an owner change can cancel it.
     */
    private var job: Job?=null
    init {
        viewModelScope.launch {
            auth.state
                .map { it.ownerId to it.ownerGeneration }
                .distinctUntilChanged()
                .collect { (ownerId,generation) ->
                    job?.cancel()
                    // A null owner id still builds a key, for example "null:3", with authenticated
                    // set to false.
                    mutable.value = ProfileModulesState(owner = "${ownerId}:${generation}", authenticated = ownerId != null)
                }
        }
    }
    /**
     * On failure the previous module list stays, with the message and failure recorded beside it.
     */
    fun refresh() { action { token,owner -> val result = api.list(token); if (current(owner)) when (result) { is ApiResult.Success -> mutable.value = mutable.value.copy(modules = result.value); is ApiResult.Failure -> mutable.value = mutable.value.copy(message = result.message, failure = result) } } }
    /**
     * Success drops the module from the local list without fetching the list again.
     */
    public fun remove(id: String) { action { token,owner -> val result = api.remove(id,token); if (current(owner)) when (result) { is ApiResult.Success -> mutable.value = mutable.value.copy(modules = mutable.value.modules.filterNot { it.id == id }); is ApiResult.Failure -> mutable.value = mutable.value.copy(message = result.message) } } }
    /**
     * Progress callbacks post onto viewModelScope, and bytes reported after an owner change are
     * dropped.
     */
    public fun upload(context: Context,uri: Uri) { action { token,owner -> val result = api.upload(context,uri,token){ bytes -> viewModelScope.launch { if (current(owner)) mutable.value = mutable.value.copy(uploadBytes = bytes) } }
        if (!current(owner)) return@action
        if (result is ApiResult.Failure) { mutable.value = mutable.value.copy(message = result.message); return@action }
        mutable.value = mutable.value.copy(message = "Файл принят. После обработки нажмите «Обновить».")
        // A failed follow-up listing is ignored, so the acceptance message stays.
        val refreshed = api.list(token)
        if (current(owner) && refreshed is ApiResult.Success) mutable.value = mutable.value.copy(modules = refreshed.value)
    } }
    // The state still belongs to the signed-in owner ("ownerId:generation") it was built for.
    private fun current(owner: String?): Boolean = mutable.value.owner == owner && owner == "${auth.state.value.ownerId}:${auth.state.value.ownerGeneration}"
    /**
     * A busy state or a missing token returns silently. The owner key is captured before launch so
     * later results are checked against it.
     */
    private fun action(block: suspend (String,String?) -> Unit) { if (mutable.value.busy) return; val token = auth.tokenForAuthorizedRequest() ?: return; val owner = mutable.value.owner
        if (!current(owner)) return
        // Clears the previous message, progress and failure before each new action.
        mutable.value = mutable.value.copy(busy = true, message = null, uploadBytes = 0L, failure = null)
        job = viewModelScope.launch {
            try { block(token,owner) }
            catch (error: CancellationException) { throw error }
            catch (e: Exception) { if (current(owner)) mutable.value = mutable.value.copy(message = "Не удалось выполнить действие с модулем.") }
            finally { if (current(owner)) mutable.value = mutable.value.copy(busy = false) }
        } }
}
