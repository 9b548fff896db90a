package ru.dorvolia.android.data.profile

import org.json.JSONObject

/**
 * Null, empty and whitespace-only values all come back as null.
 */
internal fun JSONObject.text(key: String): String? {
    if (isNull(key)) return null
    return getString(key).trim().takeIf(String::isNotEmpty)
}

internal fun JSONObject.money(key: String): Double =
    getDouble(key).also { require(it.isFinite() && it > 0 && it <= Double.MAX_VALUE) }
