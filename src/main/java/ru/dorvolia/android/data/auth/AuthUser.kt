/*
 * Models the signed-in user and converts it to and from org.json objects. parse rejects input
 * without a non-blank id or email. It also turns blank or literal "null" optional strings into
 * Kotlin null. toJson writes the same keys that parse reads.
 */
package ru.dorvolia.android.data.auth

import org.json.JSONArray
import org.json.JSONObject

data class AuthUser(
    val id: String,
    val email: String,
    val firstName: String?,
    val lastName: String?,
    val displayName: String?,
    val avatarUrl: String?,
    val emailVerified: Boolean,
    val roles: Set<String>,
) {
    /**
     * Uses the first usable of display name, first plus last name, then email. For example,
     * displayName "null", firstName "Ivan" and lastName null give "Ivan".
     */
    val visibleName: String
        get() = displayName?.takeUnless { it.isBlank() || it.equals("null", ignoreCase = true) }
            ?: listOfNotNull(firstName, lastName)
                .filterNot { it.equals("null", ignoreCase = true) }
                .joinToString(" ")
                .takeUnless { it.isBlank() }
            ?: email

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("email", email)
        // org.json leaves out keys given a null value, and parse reads a missing key back as null.
        put("firstName", firstName)
        put("lastName", lastName)
        put("displayName", displayName)
        put("avatarUrl", avatarUrl)
        put("emailVerified", emailVerified)
        put("roles", JSONArray(roles.toList()))
    }

    companion object {
        fun parse(json: JSONObject?): AuthUser? {
            if (json == null) return null
            val id = json.optString("id").trim().takeIf { it.isNotBlank() } ?: return null
            val email = json.optString("email").trim().takeIf { it.isNotBlank() } ?: return null
            // Blank role entries are dropped and duplicates collapse in the set. A missing array
            // yields no roles.
            val roles = json.optJSONArray("roles")?.let { array ->
                buildList {
                    for (index in 0 until array.length()) {
                        array.optString(index).takeIf { it.isNotBlank() }?.let(::add)
                    }
                }.toSet()
            }.orEmpty()
            return AuthUser(
                id = id,
                email = email,
                firstName = json.parseOptional("firstName"),
                lastName = json.parseOptional("lastName"),
                displayName = json.parseOptional("displayName"),
                avatarUrl = json.parseOptional("avatarUrl"),
                emailVerified = json.optBoolean("emailVerified"),
                roles = roles,
            )
        }

        /**
         * isNull is true for an absent key or a JSON null, so both map to null, as do blank and
         * literal "null" text.
         */
        private fun JSONObject.parseOptional(key: String): String? {
            val raw = optString(key).trim()
            return raw.takeUnless { isNull(key) || it.isBlank() || it.equals("null", ignoreCase = true) }
        }
    }
}
