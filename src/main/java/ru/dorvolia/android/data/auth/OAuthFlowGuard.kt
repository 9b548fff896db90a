package ru.dorvolia.android.data.auth

interface OAuthFlowGuard {
    fun begin()
    fun consume(): Boolean
}
