/*
 * Keeps the signed-in account for the app: it restores a stored session, signs in by password or
 * by an OAuth token callback, and signs out locally or everywhere. Every public suspend entry
 * point except withFreshSession runs under one mutex, and each goes through the private helpers
 * saveSession, clearSession and completePendingOAuth. Those helpers assume the lock is already
 * held, and they must not take it again because the mutex is not reentrant. All results reach
 * observers only through the state flow. The flow's ownerGeneration rises whenever the signed-in
 * account changes or is cleared.
 */
package ru.dorvolia.android.data.auth

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsAuthProvider
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.network.ApiResult

class AuthSessionManager(
    private val api: AuthGateway,
    private val store: SessionStore,
    private val oauthGuard: OAuthFlowGuard,
) {
    /**
     * Single source of truth for observers; every change uses copy() on the current value, so
     * fields a step does not touch keep their values.
     */
    private val mutableState = MutableStateFlow(AuthState())
    val state: StateFlow<AuthState> = mutableState.asStateFlow()
    private val mutex = Mutex()
    /**
     * In-memory session, set only after the store write succeeds (or after a successful read in
     * restore); null until restore or sign-in.
     */
    private var session: AuthSession? = null
    /**
     * Token from an OAuth callback that has not yet been verified by me(); it survives non-401
     * failures so retryPendingOAuth can try it again.
     */
    private var pendingOAuthToken: String? = null

    /**
     * Reads without the mutex and returns null until restore or sign-in has set a session.
     */
    fun tokenForAuthorizedRequest(): String? = session?.accessToken
    /**
     * False when there is no user or the user has no roles list.
     */
    fun hasRole(role: String): Boolean = state.value.user?.roles?.contains(role) == true

    /** Runs [request] once the stored session has been restored, so it never races the restore. */
    suspend fun <T> withFreshSession(request: suspend () -> ApiResult<T>): ApiResult<T> {
        restore()
        return request()
    }

    suspend fun restore() {
        mutex.withLock {
            // Restore runs once; later calls, including every call through withFreshSession,
            // return here at once.
            if (mutableState.value.initialized) return
            mutableState.value = mutableState.value.copy(isBusy = true)
            // A read failure is treated the same as having no stored session, so a damaged store
            // starts signed out rather than throwing. Cancellation is rethrown so the coroutine
            // still stops.
            val stored = try {
                store.read()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (stored == null) {
                mutableState.value = mutableState.value.copy(initialized = true, isBusy = false)
                return
            }
            session = stored
            // Shows the stored user immediately while isBusy stays true until the server check
            // below answers.
            mutableState.value = mutableState.value.copy(initialized = true, user = stored.user)
            when (val result = api.me(stored.accessToken)) {
                is ApiResult.Success -> {
                    val updated = stored.copy(user = result.value)
                    session = updated
                    try {
                        store.write(updated)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The refreshed user stays in memory even if it could not be persisted.
                    }
                    mutableState.value = mutableState.value.copy(user = updated.user, isBusy = false, warning = null)
                }
                is ApiResult.Failure -> {
                    // Only 401 discards the stored session; any other failure, such as being
                    // offline, keeps the cached user and sets a warning.
                    if (result.statusCode == 401) {
                        clearSession("Сохранённая сессия закончилась. Войдите снова.")
                    } else {
                        mutableState.value = mutableState.value.copy(
                            isBusy = false,
                            warning = "Не удалось проверить сессию. Показаны последние данные аккаунта.",
                        )
                    }
                }
            }
        }
    }

    suspend fun login(email: String, password: String) {
        mutex.withLock {
            // Blank input fails before isBusy is set, so no request is made.
            if (email.isBlank() || password.isBlank()) {
                mutableState.value = mutableState.value.copy(error = "Введите почту и пароль.")
                return
            }
            mutableState.value = mutableState.value.copy(isBusy = true, error = null)
            when (val result = api.login(email, password)) {
                is ApiResult.Success -> saveSession(result.value)
                is ApiResult.Failure -> {
                    mutableState.value = mutableState.value.copy(
                        isBusy = false,
                        error = result.message,
                    )
                }
            }
            // Success is read back from state, so a login whose session could not be saved
            // (saveSession sets error) is reported as a failure.
            authAction(
                provider = AnalyticsAuthProvider.PASSWORD,
                success = mutableState.value.error == null && mutableState.value.authenticated,
            )
        }
    }

    fun beginYandexLogin() {
        oauthGuard.begin()
        authAction(provider = AnalyticsAuthProvider.YANDEX, opening = true)
    }

    suspend fun completeYandexCallback(raw: String) {
        mutex.withLock {
            // An unparseable callback is ignored without consuming the guard, so a real callback
            // can still arrive later.
            val callback = parseOAuthCallback(raw) ?: return
            // The guard is consumed before the callback type is checked, so an error callback also
            // ends the pending sign-in.
            if (!oauthGuard.consume()) {
                mutableState.value = mutableState.value.copy(
                    error = "Вход через Яндекс не был запрошен или время ожидания истекло.",
                )
                return
            }
            when (callback) {
                is OAuthCallback.Error -> mutableState.value = mutableState.value.copy(
                    error = "Не удалось завершить вход через Яндекс. Попробуйте ещё раз.",
                )
                is OAuthCallback.Token -> {
                    pendingOAuthToken = callback.value
                    completePendingOAuth()
                }
            }
        }
    }

    /**
     * Retries under the lock; does nothing when no token is pending.
     */
    suspend fun retryPendingOAuth() = mutex.withLock { completePendingOAuth() }

    private suspend fun completePendingOAuth() {
        val token = pendingOAuthToken ?: return
        mutableState.value = mutableState.value.copy(isBusy = true, error = null)
        when (val result = api.me(token)) {
            is ApiResult.Success -> {
                pendingOAuthToken = null
                saveSession(AuthSession(token, result.value))
            }
            is ApiResult.Failure -> {
                // A 401 means the token itself is rejected, so it is dropped; other failures keep
                // it for retryPendingOAuth.
                if (result.statusCode == 401) pendingOAuthToken = null
                mutableState.value = mutableState.value.copy(
                    isBusy = false,
                    error = "Не удалось проверить вход через Яндекс. Попробуйте ещё раз.",
                )
                authAction(
                    provider = AnalyticsAuthProvider.YANDEX,
                    success = false,
                )
                // Returns early so the failure is not reported a second time by the success event
                // below.
                return
            }
        }
        authAction(
            provider = AnalyticsAuthProvider.YANDEX,
            success = mutableState.value.error == null && mutableState.value.authenticated,
        )
    }

    private suspend fun saveSession(newSession: AuthSession) {
        try {
            // Persisting comes first; if it throws, neither session nor state is changed apart
            // from the error.
            store.write(newSession)
            // Example: a previous user with id 5 and a new user with id 5 leave ownerGeneration
            // unchanged; a null previous session, or id 5 followed by id 7, adds 1.
            val changedOwner = session?.user?.id != newSession.user.id
            session = newSession
            mutableState.value = mutableState.value.copy(
                initialized = true,
                isBusy = false,
                user = newSession.user,
                ownerGeneration = mutableState.value.ownerGeneration + if (changedOwner) 1 else 0,
                error = null,
                warning = null,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            mutableState.value = mutableState.value.copy(
                isBusy = false,
                error = "Не удалось сохранить защищённую сессию на устройстве.",
            )
        }
    }

    /**
     * Opening events use OPEN and leave success null; finished attempts use CREATE with the
     * outcome.
     */
    private fun authAction(provider: AnalyticsAuthProvider, success: Boolean? = null, opening: Boolean = false) {
        AppTelemetry.track(
            AnalyticsEvent.AUTH_ACTION,
            AnalyticsProperties(
                action = if (opening) AnalyticsAction.OPEN else AnalyticsAction.CREATE,
                success = success,
                authProvider = provider,
            ),
        )
    }

    suspend fun logout() = mutex.withLock {
        clearSession(null)
    }

    suspend fun logoutAll() = mutex.withLock {
        val token = session?.accessToken
        mutableState.value = mutableState.value.copy(isBusy = true, error = null)
        // Without a token there is nothing to revoke on the server, so this counts as success.
        val result = token?.let { api.logoutAll(it) } ?: ApiResult.Success(Unit)
        // The device is always signed out; a 401 counts as already signed out everywhere, and any
        // other failure only adds a warning.
        clearSession(
            if (result is ApiResult.Failure && result.statusCode != 401) {
                "На этом устройстве вход завершён, но сервер не подтвердил выход на остальных."
            } else {
                null
            },
        )
    }

    private suspend fun clearSession(warning: String?) {
        try {
            store.clear()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Even when the stored copy could not be removed, the in-memory session and user are
            // dropped and the generation advances, so the screen stops showing the account.
            session = null
            mutableState.value = mutableState.value.copy(
                initialized = true,
                isBusy = false,
                user = null,
                ownerGeneration = mutableState.value.ownerGeneration + 1,
                error = "Не удалось удалить сохранённую сессию. Повторите выход.",
            )
            return
        }
        session = null
        pendingOAuthToken = null
        mutableState.value = mutableState.value.copy(
            initialized = true,
            isBusy = false,
            user = null,
            ownerGeneration = mutableState.value.ownerGeneration + 1,
            error = null,
            warning = warning,
        )
    }
}
