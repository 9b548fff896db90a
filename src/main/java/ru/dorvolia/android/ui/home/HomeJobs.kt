package ru.dorvolia.android.ui.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.dorvolia.android.DorvoliaApplication

/**
 * Both loops are children of this scope and stop only when it is cancelled.
 */
internal fun CoroutineScope.startHomeJobs(app: DorvoliaApplication, homeViewModel: HomeViewModel) {
    // The current status first, so the first load's failure is judged against it (offline, not unavailable).
    homeViewModel.networkChanged(app.network.state.value)
    homeViewModel.entered()
    launch { app.network.state.collect { homeViewModel.networkChanged(it) } }
    // Re-check the connection every minute while the home screen asks for a retry.
    launch {
        while (true) {
            // The first check waits a full minute, so nothing retries immediately on entry.
            delay(60_000)
            if (shouldRetryHome(homeViewModel.state.value.connection)) homeViewModel.checkConnection()
        }
    }
}
