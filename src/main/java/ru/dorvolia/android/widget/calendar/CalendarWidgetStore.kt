package ru.dorvolia.android.widget.calendar

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * Every read of this property calls PreferenceFiles.open for "calendar_widgets".
 */
internal val Context.calendarWidgetData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "calendar_widgets")
