/*
 * Keeps running totals of characters read and seconds spent in a preferences DataStore and exposes
 * the resulting reading rate as a flow. Each sample passed to add is folded into the totals, and
 * rate recomputes characters per second whenever the store changes.
 */
package ru.dorvolia.android.data.reading

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.dorvolia.android.data.storage.PreferenceFiles

class ReaderPaceStore(
    context: Context,
) {
    private val store: DataStore<Preferences> = PreferenceFiles.open(context, "reader_pace")
    private val characters = longPreferencesKey("characters")
    private val seconds = longPreferencesKey("seconds")

    val rate: Flow<Double?> =
        store.data.map {
            val read = it[characters] ?: 0L
            val time = it[seconds] ?: 0L
            // The rate stays null until the totals are plausible: at least 100 characters, 30 to
            // 100000 seconds and at most ten million characters. For example, 3000 characters over
            // 60 seconds gives 50.0.
            read.takeIf { read >= 100 && time in 30..<100_001 && read <= 10_000_000 }?.toDouble()?.div(time)
        }

    suspend fun add(sample: ReaderPaceSample) {
        store.edit {
            // Halve the stored totals once they exceed 36000 seconds so older reading weighs less.
            val readTime = (it[seconds] ?: 0L).coerceIn(0L, 100_000L)
            val old = if (readTime > 36_000) 2L else 1L
            val read = (it[characters] ?: 0L).coerceIn(0L, 10_000_000L)
            it[characters] = read / old + sample.characters
            it[seconds] = readTime / old + sample.seconds
        }
    }
}
