package ru.dorvolia.android.data.auth

/** Result of a parsed `dorvolia://auth/callback` return. */
sealed interface OAuthCallback {
    data class Token(val value: String) : OAuthCallback
    data class Error(val code: String) : OAuthCallback
}
