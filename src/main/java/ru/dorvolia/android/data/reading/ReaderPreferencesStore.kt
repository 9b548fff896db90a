/*
 * Persists the reader's display and page-turning settings in a Preferences DataStore and exposes
 * them as a stream of ReaderPreferences. Reads go through changes, which rebuilds a whole
 * ReaderPreferences from each stored snapshot and runs normalized() on it. save writes every key
 * in one edit, and saveTurning rewrites only the turn-prefixed keys, so other settings stay as
 * they are. Both writers share writeTurning, so the turning keys have the same names on both write
 * paths.
 */
package ru.dorvolia.android.data.reading

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class ReaderPreferencesStore(
    context: Context
) {
    /**
     * The DataStore is taken from the application context rather than the passed context, so the
     * store does not depend on the lifetime of whatever context created this object.
     */
    private val store: DataStore<Preferences> = context.applicationContext.readerPreferencesDataStore

    /**
     * A key that has never been written falls back to its literal default. On a fresh install
     * every key is absent, so the first emission has paged = true, font = "serif", textScale =
     * 1.03f and tapScheme = "thirds", then goes through normalized().
     */
    val changes: Flow<ReaderPreferences> = store.data
        .map { prefs ->
            ReaderPreferences(
                paged = prefs[booleanPreferencesKey("paged")] ?: true,
                hideChromeOnScroll = prefs[booleanPreferencesKey("hideChromeOnScroll")] ?: true,
                justify = prefs[booleanPreferencesKey("justify")] ?: false,
                horizontal = prefs[floatPreferencesKey("horizontal")] ?: 24f,
                vertical = prefs[floatPreferencesKey("vertical")] ?: 24f,
                paragraphSpacing = prefs[floatPreferencesKey("paragraphSpacing")] ?: 16f,
                lineHeight = prefs[floatPreferencesKey("lineHeight")] ?: 1.65f,
                font = prefs[stringPreferencesKey("font")] ?: "serif",
                background = prefs[stringPreferencesKey("background")] ?: "system",
                textScale = prefs[floatPreferencesKey("textScale")] ?: 1.03f,
                showReadingInfo = prefs[booleanPreferencesKey("showReadingInfo")] ?: false,
                hideProgressBar = prefs[booleanPreferencesKey("hideProgressBar")] ?: false,
                keepStatusBar = prefs[booleanPreferencesKey("keepStatusBar")] ?: false,
                turning = ReaderTurningPreferences(
                    swipe = prefs[booleanPreferencesKey("turnSwipe")] ?: true,
                    tapScheme = prefs[stringPreferencesKey("turnTapScheme")] ?: "thirds",
                    animated = prefs[booleanPreferencesKey("turnAnimated")] ?: false,
                    doubleTapZoom = prefs[booleanPreferencesKey("turnDoubleTapZoom")] ?: true
                )
            ).normalized()
        }

    /**
     * Suspends until DataStore emits its current snapshot and returns that single value without
     * keeping a collector active.
     */
    suspend fun read(): ReaderPreferences = changes.first()

    suspend fun save(value: ReaderPreferences) {
        // Normalizing before the edit means the stored values match what changes would produce for
        // this input.
        val normalized = value.normalized()
        // All fields are written inside one edit call, which DataStore applies as one atomic
        // update.
        store.edit { prefs ->
            prefs[booleanPreferencesKey("paged")] = normalized.paged
            prefs[booleanPreferencesKey("hideChromeOnScroll")] = normalized.hideChromeOnScroll
            prefs[booleanPreferencesKey("justify")] = normalized.justify
            prefs[floatPreferencesKey("horizontal")] = normalized.horizontal
            prefs[floatPreferencesKey("vertical")] = normalized.vertical
            prefs[floatPreferencesKey("paragraphSpacing")] = normalized.paragraphSpacing
            prefs[floatPreferencesKey("lineHeight")] = normalized.lineHeight
            prefs[stringPreferencesKey("font")] = normalized.font
            prefs[stringPreferencesKey("background")] = normalized.background
            prefs[floatPreferencesKey("textScale")] = normalized.textScale
            prefs[booleanPreferencesKey("showReadingInfo")] = normalized.showReadingInfo
            prefs[booleanPreferencesKey("hideProgressBar")] = normalized.hideProgressBar
            prefs[booleanPreferencesKey("keepStatusBar")] = normalized.keepStatusBar
            prefs.writeTurning(normalized.turning)
        }
    }

    /**
     * Returns the Preferences snapshot that edit hands back after applying the change, so callers
     * can read the stored result.
     */
    suspend fun saveTurning(value: ReaderTurningPreferences): Preferences {
        return store.edit { prefs ->
            prefs.writeTurning(value.normalized())
        }
    }

    /**
     * Both save and saveTurning write the turn keys through this one helper.
     */
    private fun MutablePreferences.writeTurning(value: ReaderTurningPreferences) {
        this[booleanPreferencesKey("turnSwipe")] = value.swipe
        this[stringPreferencesKey("turnTapScheme")] = value.tapScheme
        this[booleanPreferencesKey("turnAnimated")] = value.animated
        this[booleanPreferencesKey("turnDoubleTapZoom")] = value.doubleTapZoom
    }

}
