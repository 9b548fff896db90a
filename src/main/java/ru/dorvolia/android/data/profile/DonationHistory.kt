package ru.dorvolia.android.data.profile

import org.json.JSONObject

/**
 * Blank values and the literal "null" are treated as absent.
 */
internal fun JSONObject.text(key: String): String? =
    if (isNull(key)) null else optString(key).trim().takeIf(String::isNotBlank)?.takeUnless { it == "null" }

/**
 * NaN, infinity and negative amounts are rejected, so totals stay summable.
 */
internal fun JSONObject.money(key: String): Double =
    getDouble(key).also { require(it.isFinite() && it >= 0.0) }
