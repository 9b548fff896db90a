@file:JvmName("AppSettingsKt")

package ru.dorvolia.android.data.settings

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * The file name must stay "app_settings", or earlier saved settings are not read.
 */
val Context.appSettingsData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "app_settings")
