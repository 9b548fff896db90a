/*
 * Suspending wrapper that ends the session through the auth manager, so it needs a coroutine.
 */
package ru.dorvolia.android.ui.profile

import ru.dorvolia.android.data.auth.AuthSessionManager

suspend fun logoutProfile(
    auth: AuthSessionManager,
) {
    auth.logout()
}
