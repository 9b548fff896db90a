/*
 * Records in private shared preferences whether a legacy import is running or failed, so that an
 * interrupted or failed attempt is not started again. begin writes running and returns true;
 * finish removes the state, while disable stores failed and also sets an in-memory flag. A stored
 * running or failed state makes every later begin return false. beginAutomatic also refuses once
 * completeAutomatic or claimSuccessNotice has recorded its flag.
 */
package ru.dorvolia.android.data.library

import android.content.Context
import android.content.SharedPreferences

internal class LegacyImportAttemptStore(context: Context) {
    private val app = context.applicationContext
    private val preferences: SharedPreferences by lazy { app.getSharedPreferences("legacy_import_attempt", Context.MODE_PRIVATE) }
    private var disabled = false

    fun begin(): Boolean {
        if (disabled) {
            return false
        }
        if (preferences.getString("state", null) in setOf("running", "failed")) {
            disabled = true
            return false
        }
        check(preferences.edit().putString("state", "running").commit())
        return true
    }

    fun beginAutomatic(): Boolean {
        if (preferences.getBoolean("automatic_completed", false) || preferences.getBoolean("success_notice_shown", false)) {
            return false
        }
        return begin()
    }

    fun completeAutomatic() {
        check(preferences.edit().putBoolean("automatic_completed", true).commit())
    }

    fun finish() {
        check(preferences.edit().remove("state").commit())
    }

    fun claimSuccessNotice(): Boolean =
        try {
            if (preferences.getBoolean("success_notice_shown", false)) {
                false
            } else {
                // Returns the commit result, so a failed write shows no notice.
                preferences.edit().putBoolean("success_notice_shown", true).commit()
            }
        } catch (_: Exception) {
            false
        }

    fun disable() {
        disabled = true
        try {
            preferences.edit().putString("state", "failed").commit()
        } catch (_: Exception) {
            Unit
        }
    }
}
