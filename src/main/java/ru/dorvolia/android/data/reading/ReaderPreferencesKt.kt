@file:JvmName("ReaderPreferencesKt")

package ru.dorvolia.android.data.reading

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * Replaces NaN and both infinities with default; finite values, including negatives, pass through.
 */
internal fun Float.finiteOr(default: Float): Float = if (isFinite()) this else default

internal val Context.readerPreferencesDataStore: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "reader_preferences")
