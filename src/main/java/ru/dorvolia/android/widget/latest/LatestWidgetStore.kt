package ru.dorvolia.android.widget.latest

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * All latest-items widget state lives in the single "latest_widgets" preference file.
 */
val Context.latestWidgetData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "latest_widgets")
