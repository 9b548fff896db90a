/*
 * Stores the sign-in start time in private shared preferences, so the start outlives the process
 * until consume checks and clears it.
 */
package ru.dorvolia.android.data.auth

import android.content.Context

class PersistedOAuthFlowGuard(
    context: Context,
    private val clock: () -> Long = System::currentTimeMillis,
) : OAuthFlowGuard {
    private val prefs = context.applicationContext.getSharedPreferences("dorvolia_oauth_flow", Context.MODE_PRIVATE)

    override fun begin() {
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException.
        check(prefs.edit().putLong(START_KEY, clock()).commit()) {
            "Не удалось подготовить возврат из браузера"
        }
    }

    // The stored start is single-use and only valid within the allowed age window
    override fun consume(): Boolean {
        val startedAt = prefs.getLong(START_KEY, 0L)
        // The start is removed before any test, so even a rejected attempt clears it.
        prefs.edit().remove(START_KEY).commit()
        if (startedAt <= 0L) return false
        val age = clock() - startedAt
        // The window is 600_000 ms. With a start of 1_000, a time of 601_000 gives true, while
        // 601_001 or a clock set back gives false.
        return age in 0..AUTH_FLOW_MAX_AGE_MS
    }

    private companion object {
        const val START_KEY = "started_at"
        const val AUTH_FLOW_MAX_AGE_MS = 600_000L
    }
}
