/*
 * Mirrors decoded DataStore preferences in a StateFlow and funnels every edit through one
 * unlimited channel drained by a single coroutine in the given scope. That coroutine loads the
 * stored value, signals readiness, then applies queued edits in order and republishes each decoded
 * result.
 */
package ru.dorvolia.android.data.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A serialized DataStore projection. Every mutation is executed against the freshest stored
 * preferences (so independent setting owners cannot overwrite one another), and disk writes run
 * in the given scope rather than in the caller's.
 */
internal class PreferenceState<T>(
    private val dataStore: DataStore<Preferences>,
    initial: T,
    private val decode: (Preferences) -> T,
    scope: CoroutineScope,
    private val onError: () -> Unit = {},
    private val onApplied: (T) -> Unit = {},
) {
    private val mutable = MutableStateFlow(initial)
    val state: StateFlow<T> = mutable.asStateFlow()
    private val ready = CompletableDeferred<Unit>()
    private val commands = Channel<Command>(Channel.UNLIMITED)

    init {
        scope.launch {
            try {
                // On a failed load, state keeps the initial value and onError runs; ready
                // completes in finally either way, so awaitLoaded also returns then.
                decode(dataStore.data.first()).apply()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                onError()
            } finally {
                ready.complete(Unit)
            }
            // Commands run one at a time in send order; a failing edit completes its marker
            // exceptionally and the loop moves on to the next.
            for (command in commands) {
                try {
                    val prefs = dataStore.edit { command.mutate(it) }
                    decode(prefs).apply()
                    command.done?.complete(Unit)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (error: Exception) {
                    command.done?.completeExceptionally(error)
                    onError()
                }
            }
        }
    }

    private fun T.apply() {
        mutable.value = this
        onApplied(this)
    }

    fun update(command: MutablePreferences.() -> Unit) {
        // The edit runs later in the loop coroutine; callers needing completion follow up with
        // flush.
        if (commands.trySend(Command(command)).isFailure) onError()
    }

    suspend fun awaitLoaded() = ready.await()

    /** Waits for every mutation submitted before this call. */
    suspend fun flush() {
        val done = CompletableDeferred<Unit>()
        // This empty edit queues behind all earlier commands, so done completes only after they
        // ran; errors from those earlier edits are not rethrown here.
        commands.send(Command({}, done))
        done.await()
    }

    private data class Command(
        val mutate: MutablePreferences.() -> Unit,
        val done: CompletableDeferred<Unit>? = null,
    )
}
