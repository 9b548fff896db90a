/*
 * A snapshot of sign-in state; the owner fields follow the user.
 */
package ru.dorvolia.android.data.auth

/** Immutable authentication state. */
data class AuthState(
    val initialized: Boolean = false,
    val isBusy: Boolean = false,
    val user: AuthUser? = null,
    val ownerGeneration: Long = 0,
    val error: String? = null,
    val warning: String? = null
) {
    /**
     * Both of these are derived on each read, so they cannot disagree with user.
     */
    val authenticated: Boolean get() = user != null
    val ownerId: String? get() = user?.id
}
