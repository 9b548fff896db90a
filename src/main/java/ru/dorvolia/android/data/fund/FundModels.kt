/*
 * Lenient JSON readers that turn JSON null, absent or unparseable values into Kotlin null instead
 * of throwing.
 */
package ru.dorvolia.android.data.fund

import java.net.URI
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blank text and the literal string "null" also become null.
 */
internal fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).trim().takeIf { it.isNotEmpty() && it != "null" }

/**
 * Parses the string form, so 12 and "12" both give 12, while 12.5 gives null.
 */
internal fun JSONObject.long(key: String): Long? = if (isNull(key)) null else optString(key).toLongOrNull()

/**
 * optDouble yields NaN for absent or unparseable values; NaN and infinities fail the bound check
 * and become null.
 */
internal fun JSONObject.number(key: String): Double? = if (isNull(key)) null else optDouble(key).takeIf { abs(it) <= Double.MAX_VALUE }

/**
 * A missing or null key gives null, so the caller's fallback applies; optBoolean alone gives false.
 */
internal fun JSONObject.boolean(key: String): Boolean? = if (isNull(key)) null else optBoolean(key)

/**
 * Accepts only https URIs with a host and no user info, returning the trimmed original string.
 */
internal fun JSONObject.https(key: String): String? {
    val raw = text(key) ?: return null
    val uri = try {
        URI(raw)
    } catch (_: Exception) {
        return null
    }
    return raw.takeIf { uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null }
}

/**
 * Elements that are not objects are skipped.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { index -> optJSONObject(index) }

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { index -> optString(index).takeIf { it.isNotBlank() } }

/**
 * Zero, negative and non-integer elements are dropped.
 */
internal fun JSONArray?.positiveInts(): List<Int> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { index -> optString(index).toIntOrNull()?.takeIf { it > 0 } }
