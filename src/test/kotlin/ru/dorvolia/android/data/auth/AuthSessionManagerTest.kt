/*
 * Tests AuthSessionManager with a real AuthApi, SecureSessionStore and PersistedOAuthFlowGuard
 * over the application's files: refused blank input, refused OAuth callbacks, restoring a revoked
 * session, and logging out here or everywhere. Each test builds fresh managers through manager(),
 * so a second manager over the same stored files acts as the app after a restart. The tests call
 * the manager's suspend functions inside runBlocking and then read its state flow's current value.
 */
package ru.dorvolia.android.data.auth

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.testing.AppTestRunner

@RunWith(AppTestRunner::class)
class AuthSessionManagerTest {
    /**
     * The store and flow guard write into this application's files, which all managers in a test
     * share.
     */
    private val app = ApplicationProvider.getApplicationContext<DorvoliaApplication>()

    /** A manager built the way DorvoliaApplication builds its own, as after an app restart. */
    private fun manager() = AuthSessionManager(AuthApi(), SecureSessionStore(app), PersistedOAuthFlowGuard(app))

    @Test
    fun blankInputIsRefusedAndLeavesSignedOut() = runBlocking {
        val auth = manager()
        // A blank email and an empty password are refused, and nothing is stored.
        auth.login(" ", "")
        assertEquals("Введите почту и пароль.", auth.state.value.error)
        assertFalse(auth.state.value.authenticated)
        assertNull(SecureSessionStore(app).read())
    }

    @Test
    fun yandexCallbackIsRefusedWithoutABegunFlowOrOnError() = runBlocking {
        val auth = manager()
        // No flow was begun, so even a callback carrying a token is refused.
        auth.completeYandexCallback("dorvolia://auth/callback?access_token=whatever")
        assertEquals("Вход через Яндекс не был запрошен или время ожидания истекло.", auth.state.value.error)
        auth.beginYandexLogin()
        // An error callback after a begun flow gives the completion message, not the not-requested
        // one.
        auth.completeYandexCallback("dorvolia://auth/callback?error=denied")
        assertEquals("Не удалось завершить вход через Яндекс. Попробуйте ещё раз.", auth.state.value.error)
        // The error used up the begun flow: a token now arriving is refused.
        auth.completeYandexCallback("dorvolia://auth/callback?access_token=whatever")
        assertEquals("Вход через Яндекс не был запрошен или время ожидания истекло.", auth.state.value.error)
        assertFalse(auth.state.value.authenticated)
    }

    @Test
    fun restoreWithARevokedTokenClearsTheStoredSession() = runBlocking {
        // This login only supplies a real user to pair with a token the backend does not accept.
        val signedIn = manager().apply { login("demo@example.com", "demo12345") }
        val user = signedIn.state.value.user!!
        SecureSessionStore(app).write(AuthSession("revoked-token", user))
        val restarted = manager()
        // The stored token is rejected, so restore clears the user, sets the warning and deletes
        // the stored session.
        restarted.restore()
        assertNull(restarted.state.value.user)
        assertEquals("Сохранённая сессия закончилась. Войдите снова.", restarted.state.value.warning)
        assertNull(SecureSessionStore(app).read())
    }

    @Test
    fun logoutClearsHereAndLogoutAllRevokesOtherDevices() = runBlocking {
        val other = manager().apply { login("test@example.com", "test12345") }
        // The first manager's token, taken before logoutAll, to show afterward that it no longer
        // works.
        val otherToken = other.tokenForAuthorizedRequest()!!
        val here = manager().apply { login("test@example.com", "test12345") }
        // Both managers are signed in to the same account; logoutAll on this one must also revoke
        // the other's token.
        here.logoutAll()
        assertFalse(here.state.value.authenticated)
        assertNull(here.state.value.warning)
        assertNull(SecureSessionStore(app).read())
        val me = AuthApi().me(otherToken)
        // A 401 for the other token shows the revocation reached the backend, not only this
        // manager's state.
        assertEquals(401, (me as ApiResult.Failure).statusCode)

        val again = manager().apply { login("test@example.com", "test12345") }
        // logout must raise ownerGeneration by exactly one.
        val generation = again.state.value.ownerGeneration
        again.logout()
        assertFalse(again.state.value.authenticated)
        assertEquals(generation + 1, again.state.value.ownerGeneration)
        assertNull(SecureSessionStore(app).read())
    }
}
