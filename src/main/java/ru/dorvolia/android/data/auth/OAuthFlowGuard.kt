@file:JvmName("OAuthFlowGuardKt")

package ru.dorvolia.android.data.auth

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

interface OAuthFlowGuard {
    fun begin()
    fun consume(): Boolean
}

fun parseOAuthCallback(raw: String?): OAuthCallback? {
    if (raw.isNullOrBlank()) return null
    val uri = runCatching { URI(raw) }.getOrNull() ?: return null
    if (uri.scheme != "dorvolia" || uri.host != "auth" || uri.path != "/callback" || uri.rawFragment != null) return null
    val rawQuery = uri.rawQuery ?: return null
    // Values are URL-decoded but keys are not, and a repeated key keeps its last value.
    val params = try {
        rawQuery.split('&').mapNotNull { pair ->
            // Parameters without '=' are skipped
            val separator = pair.indexOf('=')
            if (separator < 0) {
                null
            } else {
                val key = pair.substring(0, separator)
                val value = pair.substring(separator + 1)
                key to URLDecoder.decode(value, StandardCharsets.UTF_8.name())
            }
        }.toMap()
    } catch (e: IllegalArgumentException) {
        return null
    }
    // A token must be non-blank and under 8192 characters. Otherwise ?error=denied gives
    // Error("denied"), and a missing error parameter gives "oauth_failed".
    params["access_token"]?.takeIf { it.isNotBlank() && it.length < 8192 }?.let { return OAuthCallback.Token(it) }
    return OAuthCallback.Error(params["error"] ?: "oauth_failed")
}
