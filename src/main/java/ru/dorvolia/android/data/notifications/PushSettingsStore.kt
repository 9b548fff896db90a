/*
 * Keeps push settings in a preferences DataStore and exposes them as a StateFlow of PushSettings
 * mapped from the raw keys. Each write calls update and then flush. The suspend methods call
 * awaitLoaded before reading state.value, so they act on stored values rather than the
 * PushSettings() defaults. identity creates the id and secret once under its own mutex. A second
 * mutex keeps the two permission methods from interleaving their check and write.
 */
package ru.dorvolia.android.data.notifications

import android.content.Context
import android.util.Base64
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.security.SecureRandom
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.dorvolia.android.data.storage.PreferenceState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

class PushSettingsStore(context: Context, scope: CoroutineScope) {
    private val identityLock = Mutex()
    private val permissionLock = Mutex()
    private val id = stringPreferencesKey("id")
    private val secret = stringPreferencesKey("secret")
    private val fid = stringPreferencesKey("fid")
    private val enabled = booleanPreferencesKey("enabled")
    private val permissionRequested = booleanPreferencesKey("permission_requested")
    /**
     * The mapper fills only id, secret, fid, enabled, enabledConfigured and permissionRequested,
     * so media, fund and announcements keep their defaults of true. enabledConfigured becomes true
     * once the enabled key exists, even if it holds false.
     */
    private val preferences = PreferenceState(context.applicationContext.pushDataStore, PushSettings(), { p ->
        PushSettings(
            id = p[id].orEmpty(),
            secret = p[secret].orEmpty(),
            fid = p[fid],
            enabled = p[enabled] == true,
            enabledConfigured = p.contains(enabled),
            permissionRequested = p[permissionRequested] == true,
        )
    }, scope)

    val state: StateFlow<PushSettings> = preferences.state

    suspend fun flush() = preferences.flush()

    suspend fun identity(): PushSettings = identityLock.withLock {
        preferences.awaitLoaded()
        val current = state.value
        // Only a pair with both parts non-blank is kept; an id without a secret gets both
        // regenerated.
        if (current.id.isNotBlank() && current.secret.isNotBlank()) return state.value
        // 32 random bytes encode to 43 URL-safe characters with no padding or line break.
        val random = ByteArray(32).also(SecureRandom()::nextBytes)
        val encoded = Base64.encodeToString(random, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        preferences.update {
            this[id] = UUID.randomUUID().toString()
            this[secret] = encoded
        }
        preferences.flush()
        state.value
    }

    /**
     * This is not suspending and not flushed here. Storing either value, even false, makes
     * enabledConfigured true, after which the two permission methods no longer change anything.
     */
    fun enabled(value: Boolean) = preferences.update { this[enabled] = value }

    suspend fun applySystemPermission(allowed: Boolean) = permissionLock.withLock {
        preferences.awaitLoaded()
        // Enable by default only while the enabled flag has never been stored.
        if (allowed && !state.value.enabledConfigured) {
            // contains is checked again inside the update, so a value that enabled() stored after
            // the state check is not overwritten.
            preferences.update { if (!contains(enabled)) this[enabled] = true }
            preferences.flush()
        }
    }

    suspend fun claimStartupPermission(): Boolean = permissionLock.withLock {
        preferences.awaitLoaded()
        val current = state.value
        // Once permission_requested is stored, later calls return false, and a user who has
        // already set enabled is never prompted at startup.
        if (current.permissionRequested || current.enabledConfigured) return false
        preferences.update { this[permissionRequested] = true }
        preferences.flush()
        true
    }

    /**
     * Unlike claimStartupPermission, this sets the flag unconditionally and without
     * permissionLock.
     */
    suspend fun markPermissionRequested() {
        preferences.update { this[permissionRequested] = true }
        preferences.flush()
    }

    suspend fun fid(value: String?) {
        // A null value removes the key, so fid reads back as null rather than an empty string.
        preferences.update { if (value == null) remove(fid) else this[fid] = value }
        preferences.flush()
    }
}

/**
 * The getter calls PreferenceFiles.open with the name editorial_push each time the property is
 * read.
 */
internal val Context.pushDataStore: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "editorial_push")
