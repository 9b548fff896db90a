/*
 * Holds a bearer token with its user. It round-trips through JSON using the same keys in toJson
 * and parse.
 */
package ru.dorvolia.android.data.auth

import org.json.JSONObject

data class AuthSession(
    val accessToken: String,
    val user: AuthUser
) {
    fun toJson(): JSONObject = JSONObject()
        .put("accessToken", accessToken)
        .put("user", user.toJson())

    companion object {
        fun parse(json: JSONObject): AuthSession? {
            // The token is trimmed, so a whitespace-only token rejects the whole session, as does
            // a user that fails to parse.
            val token = json.optString("accessToken").trim().ifBlank { return null }
            val user = AuthUser.parse(json.optJSONObject("user")) ?: return null
            return AuthSession(token, user)
        }
    }
}
