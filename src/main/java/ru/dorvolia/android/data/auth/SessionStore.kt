package ru.dorvolia.android.data.auth

/** Persists the signed-in session between app starts. */
interface SessionStore {
    suspend fun read(): AuthSession?
    suspend fun write(session: AuthSession)
    suspend fun clear()
}
