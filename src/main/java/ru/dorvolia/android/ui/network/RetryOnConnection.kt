/*
 * Retries a failed request once its failure allows connection recovery, triggered by each
 * lifecycle resume and by each change of the network status to ONLINE. The latest inputs are
 * published into a state flow that a long-running effect reads, so recompositions never restart
 * it. Every attempt first waits until loading is false.
 */
package ru.dorvolia.android.ui.network

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.NetworkStatus
import ru.dorvolia.android.data.network.canRecoverConnection

@Composable
fun RetryOnConnection(
    failure: ApiResult.Failure?,
    loading: Boolean = false,
    enabled: Boolean = true,
    key: Any? = Unit,
    network: StateFlow<NetworkStatus>? = LocalContext.current.applicationContext
        .let { it as? DorvoliaApplication }
        ?.network
        ?.state,
    retry: () -> Unit,
) {
    // With no status flow, such as when the application is not DorvoliaApplication, nothing is
    // observed and retry is never called.
    if (network == null) return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Recreated only when network or key changes, so the effect below keeps reading one holder
    // while recompositions replace its value.
    val state = remember(network, key) {
        MutableStateFlow(ReadRecoveryState(failure, loading, enabled, retry))
    }
    SideEffect { state.value = ReadRecoveryState(failure, loading, enabled, retry) }
    // A status already ONLINE at first composition is therefore not counted as coming online.
    val initialNetworkState = remember(network, key) { network.value }
    LaunchedEffect(lifecycle, network, key) {
        // Lives outside repeatOnLifecycle so it survives pauses: OFFLINE before pausing, then
        // ONLINE on resume, counts as a transition.
        var previousNetworkState = initialNetworkState

        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Reset on every resume, so a failure already retried may be retried once more after
            // resuming.
            var consumedFailure: ApiResult.Failure? = null

            // Retries at most once per distinct failure instance.
            fun recover() {
                val value = state.value
                val currentFailure = value.failure
                // Identity comparison: a new failure object retries even if it equals the consumed
                // one.
                if (value.enabled && !value.loading && currentFailure != null &&
                    currentFailure.canRecoverConnection && consumedFailure !== currentFailure
                ) {
                    consumedFailure = currentFailure
                    value.retry()
                }
            }

            launch {
                state.first { !it.loading }
                recover()
            }
            // collectLatest cancels a pending delay or wait when a newer status arrives, so ONLINE
            // then OFFLINE within 250 ms drops that retry.
            network.collectLatest { networkState ->
                val cameOnline = networkState == NetworkStatus.ONLINE &&
                    previousNetworkState != NetworkStatus.ONLINE
                previousNetworkState = networkState
                if (!cameOnline) return@collectLatest

                // Short pause before retrying once the network comes back.
                delay(250L)
                state.first { !it.loading }
                recover()
            }
        }
    }
}
