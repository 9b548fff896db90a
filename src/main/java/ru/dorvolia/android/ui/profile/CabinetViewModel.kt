/*
 * A view model for the profile cabinet screen. It watches the auth session, and whenever
 * initialization, owner id or owner generation changes, it cancels all running work, resets the
 * state and loads the MAX section. Section loads run as one job per section through load, which
 * writes results into per-section panels of a single StateFlow. Commands run one at a time through
 * execute and then force a reload of the section selected when the command started. Every
 * coroutine captures the owner key at launch and discards its result if sameOwner no longer
 * matches.
 */
package ru.dorvolia.android.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

import ru.dorvolia.android.data.auth.AuthSessionManager
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.profile.CabinetApi
import ru.dorvolia.android.data.profile.CabinetCommand
import ru.dorvolia.android.data.profile.CabinetDonation
import ru.dorvolia.android.data.profile.CabinetDonations
import ru.dorvolia.android.data.profile.CabinetGateway
import ru.dorvolia.android.data.profile.CabinetSection
import ru.dorvolia.android.data.storage.appendCardWindow

class CabinetViewModel(
    private val auth: AuthSessionManager,
    private val api: CabinetGateway = CabinetApi()
) : ViewModel() {
    private val mutable = MutableStateFlow(CabinetState())
    val state: StateFlow<CabinetState> = mutable.asStateFlow()
    private val jobs = mutableMapOf<CabinetSection, Job>()
    private var commandJob: Job? = null
    /**
     * Null until auth is first initialized; afterwards it holds the owner id and generation. A
     * null id means nobody is signed in, so load and execute return at once.
     */
    private var ownerKey: Pair<String?, Long?>? = null

    init {
        viewModelScope.launch {
            auth.state.map { Triple(it.initialized, it.ownerId, it.ownerGeneration) }
                .distinctUntilChanged()
                .collect { (initialized, ownerId, generation) ->
                    if (!initialized) return@collect
                    // Old jobs are cancelled here, and ownerKey changes below, so any job that
                    // still completes fails its sameOwner check.
                    jobs.values.forEach(Job::cancel)
                    jobs.clear()
                    commandJob?.cancel()
                    ownerKey = ownerId to generation
                    mutable.value = CabinetState(owner = ownerId)
                    if (ownerId != null) load(CabinetSection.MAX)
                }
        }
    }

    fun select(section: CabinetSection) {
        mutable.value = mutable.value.copy(section = section, notice = null)
        // Loads only when the panel has no data, so returning to a loaded section reuses it. If a
        // load is already running, load itself returns.
        if (mutable.value.panels[section]?.data == null) load(section)
    }

    fun refresh() = load(mutable.value.section, force = true)

    fun recoverRead() {
        val section = mutable.value.section
        // Retries from the offset that failed. A failed donations page keeps the earlier data in
        // the panel, so a retried page is appended rather than reloaded from zero.
        load(section, force = false, offset = mutable.value.panels[section]?.failedOffset ?: 0)
    }

    fun moreDonations() {
        val data = mutable.value.panels[CabinetSection.DONATIONS]?.data as? CabinetDonations
        if (data?.hasMore == true) {
            load(CabinetSection.DONATIONS, force = false, offset = data.nextOffset)
        }
    }

    private fun load(section: CabinetSection, force: Boolean = false, offset: Int = 0) {
        val owner = ownerKey?.takeIf { it.first != null } ?: return
        if (!sameOwner(owner)) return
        val token = auth.tokenForAuthorizedRequest() ?: return
        val existing = jobs[section]
        // A running job is kept unless force is set, in which case it is cancelled and replaced.
        if (existing?.isActive == true) {
            if (!force) return
            jobs[section]?.cancel()
        }
        // Marks the panel as loading and clears the old error but keeps the existing data on
        // screen.
        updatePanel(section) { it.copy(loading = true, error = null, failure = null) }
        jobs[section] = viewModelScope.launch {
            val result = safely { api.load(section, token, offset) }
            if (!sameOwner(owner)) return@launch
            updatePanel(section) {
                when (result) {
                    is ApiResult.Failure -> it.copy(
                        loading = false,
                        error = result.message,
                        failure = result,
                        failedOffset = offset
                    )
                    is ApiResult.Success -> {
                        val loaded = result.value
                        val current = it.data as? CabinetDonations
                        // A positive offset means the next page: append it to the donations already shown.
                        val data = if (offset > 0 && current != null && loaded is CabinetDonations) {
                            // The merge is keyed by CabinetDonation::id.
                            loaded.copy(items = appendCardWindow(current.items, loaded.items, CabinetDonation::id))
                        } else {
                            loaded
                        }
                        // Success builds a fresh panel holding only data, so error, failure and
                        // failedOffset are not carried over from the previous panel.
                        CabinetPanel(data = data)
                    }
                }
            }
        }
    }

    fun execute(command: CabinetCommand) {
        // commandBusy prevents a second command from starting while one is still in flight.
        if (mutable.value.commandBusy) return
        val owner = ownerKey?.takeIf { it.first != null } ?: return
        if (!sameOwner(owner)) return
        val token = auth.tokenForAuthorizedRequest() ?: return
        // The section is captured before launch, so the reload after the command targets the
        // section the command came from, even if the user switches sections meanwhile.
        val section = mutable.value.section
        mutable.value = mutable.value.copy(commandBusy = true, notice = null, launchUrl = null)
        commandJob = viewModelScope.launch {
            val result = safely { api.command(command, token) }
            if (!sameOwner(owner)) return@launch
            val message = when (result) {
                is ApiResult.Success -> result.value.message
                is ApiResult.Failure -> "${result.message} Обновите данные перед повторным действием."
            }
            val launchUrl = (result as? ApiResult.Success)?.value?.launchUrl
            mutable.value = mutable.value.copy(commandBusy = false, notice = message, launchUrl = launchUrl)
            // force makes the refresh happen even if a load of that section is already running.
            load(section, force = true)
        }
    }

    /**
     * Called after the UI has opened the link, so the same URL is not launched again.
     */
    fun consumeLaunchUrl() { mutable.value = mutable.value.copy(launchUrl = null) }

    /**
     * Both checks are needed. The second catches an owner change in auth.state that the collector
     * in init has not processed yet.
     */
    private fun sameOwner(owner: Pair<String?, Long?>): Boolean = ownerKey == owner &&
        owner == (auth.state.value.ownerId to auth.state.value.ownerGeneration)

    private fun updatePanel(section: CabinetSection, change: (CabinetPanel) -> CabinetPanel) {
        mutable.value = mutable.value.copy(panels = mutable.value.panels + mapOf(
            section to change(mutable.value.panels[section] ?: CabinetPanel())
        ))
    }

    /**
     * Cancellation is rethrown so a cancelled job stops instead of writing a Failure into the
     * state. Any other exception becomes a generic Failure.
     */
    private suspend fun <T> safely(block: suspend () -> ApiResult<T>): ApiResult<T> = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        ApiResult.Failure("Не удалось загрузить данные кабинета.")
    }
}
