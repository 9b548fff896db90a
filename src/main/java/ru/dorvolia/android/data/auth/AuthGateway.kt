package ru.dorvolia.android.data.auth

import ru.dorvolia.android.data.network.ApiResult

/** App auth endpoints. */
interface AuthGateway {
    /** Authenticates against the app auth contract. */
    suspend fun login(email: String, password: String): ApiResult<AuthSession>

    /** Revokes every app session for the bearer represented by [token]. */
    suspend fun logoutAll(token: String): ApiResult<Unit>

    /** Returns the user profile for the bearer represented by [token]. */
    suspend fun me(token: String): ApiResult<AuthUser>
}
