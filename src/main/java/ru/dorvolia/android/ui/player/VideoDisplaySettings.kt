/*
 * Stores one fill-screen flag in a Preferences DataStore and exposes it as a StateFlow. The
 * DataStore comes from the videoDisplayData extension below, opened through PreferenceFiles under
 * a fixed file name. PreferenceState is built on it, reads the flag with decode and writes it with
 * update.
 */
@file:JvmName("VideoDisplaySettingsKt")

package ru.dorvolia.android.ui.player

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import ru.dorvolia.android.data.storage.PreferenceState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * Параметры отображения видео (заполнение экрана).
 */
class VideoDisplaySettings(
    context: Context,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val fillScreenKey = booleanPreferencesKey("fill_screen")
    /**
     * decode maps a missing key to false, matching the initial value, so the flag is off until
     * setFill stores true.
     */
    private val state = PreferenceState(
        dataStore = context.applicationContext.videoDisplayData,
        initial = false,
        decode = { prefs -> prefs[fillScreenKey] ?: false },
        scope = scope,
    )

    val fillScreen: StateFlow<Boolean> = state.state

    fun setFill(value: Boolean) {
        state.update { this[fillScreenKey] = value }
    }
}

internal val Context.videoDisplayData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "dorvolia_video_display")
