/*
 * Suspending wrapper that calls the auth manager's logoutAll, so it needs a coroutine.
 */
package ru.dorvolia.android.ui.profile

import ru.dorvolia.android.data.auth.AuthSessionManager

suspend fun logoutAllProfile(
    auth: AuthSessionManager,
) {
    auth.logoutAll()
}
