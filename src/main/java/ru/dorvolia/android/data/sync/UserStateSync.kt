/*
 * Moves data saved under the guest owner to a signed-in owner across every SavedStateSource and a
 * media callback, then gathers and applies per-owner sync values. prepare runs claims one at a
 * time under a mutex and keeps a pending owner in a preference file, so a claim that was cut short
 * is finished before a new one starts. dirty and merge only fan out to the sources.
 */
package ru.dorvolia.android.data.sync

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.dorvolia.android.data.storage.PreferenceFiles

class UserStateSync(
        context: Context,
        private val sources: List<SavedStateSource>,
        private val claimMedia: suspend (String) -> Unit,
) {
    private val claimLock = Mutex()
    private val claims: DataStore<Preferences> = PreferenceFiles.open(context, "guest_data_claim")
    private val pendingOwner = stringPreferencesKey("pending_owner")

    // The pending marker is written before a claim and removed after it, so an owner whose
    // claim was interrupted is claimed again on the next prepare.
    internal suspend fun prepare(owner: String): Unit = withContext(NonCancellable + Dispatchers.IO) {
        claimLock.withLock {
            // The marker holds a single owner, so a leftover claim is completed before the new
            // owner overwrites it.
            claims.data.first()[pendingOwner]?.let { claim(it) }
            claims.edit { it[pendingOwner] = owner }
            claim(owner)
            claims.edit { it.remove(pendingOwner) }
            sources.forEach { it.prepare(owner) }
        }
    }

    /**
     * Each source is prepared for both "guest" and the owner before media and guest rows are
     * handed over.
     */
    private suspend fun claim(owner: String) {
        sources.forEach {
            it.prepare("guest")
            it.prepare(owner)
        }
        claimMedia(owner)
        sources.forEach { it.claimGuest(owner) }
    }

    /**
     * Oldest changes go first; with 150 dirty values across sources, only the 100 with the
     * smallest updatedAt are returned.
     */
    internal suspend fun dirty(owner: String): List<AccountValue> =
            sources.flatMap { it.dirty(owner) }.sortedBy { it.updatedAt }.take(100)

    internal suspend fun merge(owner: String, values: List<AccountValue>) {
        sources.forEach { it.merge(owner, values) }
    }

}
