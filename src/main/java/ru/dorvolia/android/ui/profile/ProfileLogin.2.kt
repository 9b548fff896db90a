package ru.dorvolia.android.ui.profile

import ru.dorvolia.android.data.auth.AuthSessionManager

/**
 * Email and password pass through unchanged, with no trimming or empty check.
 */
suspend fun loginProfile(
    auth: AuthSessionManager,
    email: String,
    password: String,
) {
    auth.login(email, password)
}
