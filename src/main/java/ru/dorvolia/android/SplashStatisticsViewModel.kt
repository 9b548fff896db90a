/*
 * Publishes one splash-screen statistic for the current owner and reloads it whenever the auth
 * state's initialized flag, owner id or owner generation changes. Each load clears the fact and
 * seeds local statistics from the owner's history. It then fetches records, shelf counts and
 * annotation totals concurrently, merges them, and turns the result into text with
 * chooseSplashStatistic.
 */
package ru.dorvolia.android

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.dorvolia.android.data.usage.chooseSplashStatistic

class SplashStatisticsViewModel(
    private val app: DorvoliaApplication
) : AndroidViewModel(app) {
    /**
     * Null means no fact: before auth initializes, while a load runs, or after a failed load.
     */
    private val mutable = MutableStateFlow<String?>(null)
    val fact: StateFlow<String?> = mutable.asStateFlow()

    init {
        viewModelScope.launch {
            // distinctUntilChanged stops unrelated auth updates from restarting the load, and
            // collectLatest cancels a running load when the triple changes.
            app.auth.state
                .map { Triple(it.initialized, it.ownerId, it.ownerGeneration) }
                .distinctUntilChanged()
                .collectLatest { (initialized, ownerId, generation) ->
                    mutable.value = null
                    if (!initialized) return@collectLatest
                    val key = app.playbackStore.ownerKey(ownerId)
                    try {
                        // Seeding finishes before the snapshot starts, so the snapshot includes
                        // the owner's stored history.
                        app.localStatistics.seed(key, app.historyStore.list(key))
                        // Inside coroutineScope, a failure in any of the three loads cancels the
                        // other two and is rethrown to the catch below.
                        val statistics = coroutineScope {
                            val recordsDeferred = async { app.localStatistics.snapshot(key) }
                            val shelvesDeferred = async { app.libraryStore.counts(key) }
                            val notesDeferred = async { app.readerAnnotations.totals() }
                            val records = recordsDeferred.await()
                            val shelves = shelvesDeferred.await()
                            val notes = notesDeferred.await()
                            records.copy(shelves = shelves, annotations = notes)
                        }
                        // Auth may have changed during loading, so owner A's figures must not be
                        // published once owner B, or a new generation, is current.
                        if (app.auth.state.value.ownerId == ownerId && app.auth.state.value.ownerGeneration == generation) {
                            mutable.value = chooseSplashStatistic(statistics)
                        }
                    } catch (error: CancellationException) {
                        // Rethrown so that cancellation by collectLatest or viewModelScope is not
                        // swallowed by the generic catch.
                        throw error
                    } catch (_: Exception) {
                        // No fact is shown when the statistics cannot be loaded.
                    }
                }
        }
    }
}
