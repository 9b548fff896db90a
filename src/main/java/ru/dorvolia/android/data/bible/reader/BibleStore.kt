package ru.dorvolia.android.data.bible.reader

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * DataStore for Bible settings, opened from the "bible_settings" preference file.
 */
internal val Context.bibleSettingsData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "bible_settings")
