@file:JvmName("VideoDisplaySettingsKt")

package ru.dorvolia.android.ui.player

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * Changing this file name leaves existing saved display settings behind.
 */
internal val Context.videoDisplayData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "dorvolia_video_display")
