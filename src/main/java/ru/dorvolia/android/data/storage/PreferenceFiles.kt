/*
 * Hands out one DataStore per preferences file, cached by absolute path and sharing one IO scope,
 * so repeated opens of a name reuse one store.
 */
package ru.dorvolia.android.data.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Shares one DataStore per preferences file between all of its users. */
internal object PreferenceFiles {
    private val stores = mutableMapOf<String, DataStore<Preferences>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Synchronized so concurrent opens of one name cannot both miss the map and create two stores
     * for one file.
     */
    @Synchronized
    fun open(context: Context, name: String): DataStore<Preferences> {
        // Names with digits, dots or capitals fail with IllegalArgumentException.
        require(Regex("[a-z_]+").matches(name))
        val application = context.applicationContext
        val file = application.preferencesDataStoreFile(name)
        return stores.getOrPut(file.absolutePath) {
            PreferenceDataStoreFactory.create(scope = scope) { file }
        }
    }
}
