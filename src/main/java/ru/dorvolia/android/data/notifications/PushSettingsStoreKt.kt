package ru.dorvolia.android.data.notifications

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * Changing this file name leaves previously stored push settings unread.
 */
internal val Context.pushDataStore: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "editorial_push")
