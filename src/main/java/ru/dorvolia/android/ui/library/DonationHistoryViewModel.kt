/*
 * Drives a paged donation history screen: groups load page by page from a gateway, and each
 * group's payments load into their own panel when the group is opened. Every load captures the
 * owner id and generation and drops its result if either has changed by the time it returns. An
 * owner change cancels all jobs and resets the state. A revision counter lets payment results that
 * belong to an older group list be discarded.
 */
package ru.dorvolia.android.ui.library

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
import ru.dorvolia.android.data.profile.DonationHistoryApi
import ru.dorvolia.android.data.profile.DonationHistoryGateway
import ru.dorvolia.android.data.profile.DonationHistoryGroup
import ru.dorvolia.android.data.profile.DonationHistoryPage
import ru.dorvolia.android.data.profile.DonationHistoryPayment

class DonationHistoryViewModel(
    private val auth: AuthSessionManager,
    private val api: DonationHistoryGateway = DonationHistoryApi(),
    private val onConfirmedRecipients: (String, Long, Int) -> Unit = { _, _, _ -> },
) : ViewModel() {
    private val mutable = MutableStateFlow(DonationHistoryState())
    val state: StateFlow<DonationHistoryState> = mutable.asStateFlow()
    // Holds in-flight requests: the "groups" key for the group list, and a group key for that
    // group's payments, so each list has at most one active request.
    private val jobs = mutableMapOf<String, Job>()

    // Bumped on every owner change and on each successful first groups page; a payment load that
    // started under an older value discards its result.
    private var revision = 0L
    // Loads triggered by an owner change run only while this is true.
    private var active = false

    init {
        viewModelScope.launch {
            auth.state
                .map { Triple(it.initialized, it.ownerId, it.ownerGeneration) }
                .distinctUntilChanged()
                .collect { (initialized, owner, generation) ->
                    jobs.values.forEach(Job::cancel)
                    jobs.clear()
                    revision += 1
                    mutable.value = DonationHistoryState(
                        owner = owner,
                        generation = generation,
                    )
                    if (initialized && owner != null && active) refresh()
                }
        }
    }

    fun setActive(value: Boolean) {
        // Only a false-to-true change refreshes, so calling setActive(true) twice loads once.
        val becameActive = value && !active
        active = value
        if (becameActive) refresh()
    }

    fun refresh() = loadGroups(0)

    fun moreGroups() {
        if (mutable.value.groups.hasMore) loadGroups(mutable.value.groups.nextOffset)
    }

    fun retryGroups() {
        loadGroups(mutable.value.groups.failedOffset)
    }

    fun open(group: DonationHistoryGroup) {
        // An already loaded panel is kept, so reopening a group makes no request.
        if (mutable.value.payments[group.key]?.loaded == true) return
        loadPayments(group, 0)
    }

    fun morePayments(group: DonationHistoryGroup) {
        mutable.value.payments[group.key]
            ?.takeIf(DonationHistoryPanel<*>::hasMore)
            ?.let { loadPayments(group, it.nextOffset) }
    }

    fun retryPayments(group: DonationHistoryGroup) {
        val panel = mutable.value.payments[group.key]
        loadPayments(group, panel?.failedOffset ?: 0)
    }

    private fun loadGroups(offset: Int) {
        val owner = authorizedOwner() ?: return
        // While a groups request runs, refresh, next-page and retry calls return without queuing.
        if (jobs["groups"]?.isActive == true) return
        val bearer = auth.tokenForAuthorizedRequest() ?: return

        mutable.value = mutable.value.copy(
            groups = mutable.value.groups.copy(loading = true, failure = null),
        )
        jobs["groups"] = viewModelScope.launch {
            val result = safely { api.groups(bearer, offset) }
            // A result for a previous owner or generation is dropped without touching state.
            if (!sameOwner(owner)) return@launch

            val current = mutable.value.groups
            mutable.value = when (result) {
                is ApiResult.Failure -> mutable.value.copy(
                    groups = current.copy(
                        loading = false,
                        failure = result,
                        failedOffset = offset,
                    ),
                )

                is ApiResult.Success -> {
                    // A new first page replaces the list, so payment requests for the old groups
                    // are cancelled, and the revision bump makes any that still finish be ignored.
                    if (offset == 0) {
                        revision += 1
                        jobs.filterKeys { it != "groups" }.values.forEach(Job::cancel)
                    }
                    mutable.value.copy(
                        groups = current.loadedPanel(result.value, offset) { it.key },
                        payments = if (offset == 0) emptyMap() else mutable.value.payments,
                    )
                }
            }
            val loadedGroups = mutable.value.groups
            // The callback waits for the final page: with pages of 2 and then 1 distinct groups,
            // it fires after the second load with a count of 3.
            if (
                result is ApiResult.Success &&
                !loadedGroups.hasMore &&
                sameOwner(owner)
            ) {
                onConfirmedRecipients(owner.first, owner.second, loadedGroups.items.size)
            }
        }
    }

    private fun loadPayments(group: DonationHistoryGroup, offset: Int) {
        val owner = authorizedOwner() ?: return
        // Payments load only for groups that are in the current list.
        if (mutable.value.groups.items.none { it.key == group.key }) return
        if (jobs[group.key]?.isActive == true) return
        val bearer = auth.tokenForAuthorizedRequest() ?: return

        val expectedRevision = revision
        updatePayments(group.key) { it.copy(loading = true, failure = null) }
        jobs[group.key] = viewModelScope.launch {
            val result = safely { api.payments(bearer, group.recipientId, offset) }
            // The revision check rejects results from before a list reload, even when the owner is
            // unchanged.
            if (!sameOwner(owner) || revision != expectedRevision) return@launch
            updatePayments(group.key) { current ->
                when (result) {
                    is ApiResult.Failure -> current.copy(
                        loading = false,
                        failure = result,
                        failedOffset = offset,
                    )

                    is ApiResult.Success -> current.loadedPanel(result.value, offset) { it.id }
                }
            }
        }
    }

    private fun authorizedOwner(): Pair<String, Long>? {
        val current = auth.state.value
        val owner = current.ownerId ?: return null
        val generation = current.ownerGeneration
        // The view model's own state must already hold this owner, meaning the init collector has
        // processed the latest auth change.
        if (!current.initialized || !sameOwner(owner to generation)) return null
        return owner to generation
    }

    // Checks the captured owner against both the view model state and the live auth state, so a
    // result is rejected if either has moved on.
    private fun sameOwner(owner: Pair<String, Long>) =
        mutable.value.owner == owner.first &&
            mutable.value.generation == owner.second &&
            auth.state.value.ownerId == owner.first &&
            auth.state.value.ownerGeneration == owner.second

    private fun updatePayments(
        key: String,
        transform: (DonationHistoryPanel<DonationHistoryPayment>) ->
            DonationHistoryPanel<DonationHistoryPayment>,
    ) {
        mutable.value = mutable.value.copy(
            payments = mutable.value.payments + (
                key to transform(mutable.value.payments[key] ?: DonationHistoryPanel())
            ),
        )
    }

    private fun <T, K> DonationHistoryPanel<T>.loadedPanel(
        page: DonationHistoryPage<T>,
        requestedOffset: Int,
        key: (T) -> K,
    ) = DonationHistoryPanel(
        items = (if (requestedOffset == 0) page.items else items + page.items)
            .distinctBy(key),
        nextOffset = page.nextOffset,
        hasMore = page.hasMore,
        loaded = true,
    )

    private suspend fun <T> safely(request: suspend () -> ApiResult<T>): ApiResult<T> =
        try {
            request()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so a cancelled job ends instead of being stored as a
            // failure; any other exception becomes a Failure with a fixed message.
            throw cancelled
        } catch (_: Exception) {
            ApiResult.Failure("Не удалось загрузить историю помощи.")
        }
}
