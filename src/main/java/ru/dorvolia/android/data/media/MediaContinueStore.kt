/*
 * Keeps one Long per owner in the "media_continue" preference file and exposes all of them as a
 * map. Each value is stored under "before:" plus the owner. Decoding keeps only Long entries with
 * that prefix and strips the prefix back off. Callers may suspend on awaitLoaded before reading
 * state.
 */
package ru.dorvolia.android.data.media

import android.content.Context

import androidx.datastore.preferences.core.longPreferencesKey

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

import ru.dorvolia.android.data.storage.PreferenceFiles
import ru.dorvolia.android.data.storage.PreferenceState

class MediaContinueStore(
    context: Context,
    scope: CoroutineScope,
    onError: () -> Unit = {},
) {
    private val storage = PreferenceState(
        dataStore = PreferenceFiles.open(context, "media_continue"),
        initial = emptyMap(),
        decode = { prefs -> prefs.asMap().entries
            .filter { entry -> entry.key.name.startsWith("before:") && entry.value is Long }
            .associate { entry -> entry.key.name.removePrefix("before:") to entry.value as Long }
        },
        scope = scope,
        onError = onError,
    )
    val state: StateFlow<Map<String, Long>> = storage.state
    suspend fun awaitLoaded() = storage.awaitLoaded()
    // Replaces any earlier value for this owner, and the map key is the owner without the prefix;
    // nothing in this class removes entries.
    fun clear(owner: String, before: Long) {
        storage.update { set(longPreferencesKey("before:$owner"), before) }
    }
}
