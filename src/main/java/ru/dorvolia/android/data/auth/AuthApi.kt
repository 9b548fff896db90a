/*
 * Calls the app auth endpoints through SafeApiClient and turns their JSON replies into typed
 * results. A failure from the client is passed through unchanged, except a login 401. A success
 * body that cannot be parsed becomes a Failure, so callers never get a half-built session or
 * profile.
 */
package ru.dorvolia.android.data.auth

import org.json.JSONObject
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class AuthApi(
    private val client: SafeApiClient = SafeApiClient()
) : AuthGateway {
    override suspend fun login(email: String, password: String): ApiResult<AuthSession> {
        val body = JSONObject()
            .put("email", email.trim())
            .put("password", password)
        // Only the email is trimmed; the password is sent exactly as given.
        return when (val result = client.postObject("$PATH/login", body)) {
            is ApiResult.Failure -> {
                // Only 401 is replaced, by a fixed wrong-credentials message that keeps the 401
                // status. Any other failure keeps the client's own message and status.
                if (result.statusCode == 401) {
                    ApiResult.Failure("Неверная почта или пароль.", false, 401)
                } else {
                    result
                }
            }
            is ApiResult.Success -> AuthSession.parse(result.value)?.let { session ->
                ApiResult.Success(session)
            } ?: ApiResult.Failure("Сервер вернул неполную сессию.", false)
        }
    }

    override suspend fun logoutAll(token: String): ApiResult<Unit> {
        // The bearer token goes with an empty JSON body. Whatever object comes back is ignored,
        // and any success becomes Unit.
        return when (val result = client.postObject("$PATH/logout-all", JSONObject(), token)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> ApiResult.Success(Unit)
        }
    }

    override suspend fun me(token: String): ApiResult<AuthUser> {
        return when (val result = client.getObject("$PATH/me", token)) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> AuthUser.parse(result.value)?.let { user ->
                ApiResult.Success(user)
            } ?: ApiResult.Failure("Сервер вернул неполный профиль.", false)
        }
    }

    companion object {
        /**
         * This is read once from a JVM system property when the companion is first used, with a
         * fallback origin. Unlike PATH, it is a full absolute URL.
         */
        val YANDEX_START_URL = (System.getProperty("dorvolia.api.origin") ?: "https://books.example") + "/api/app/v1/auth/oauth/yandex/start"
        private const val PATH = "/api/app/v1/auth"
    }
}
