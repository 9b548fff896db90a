package ru.dorvolia.android.data.network

import org.json.JSONObject

/**
 * json and etag can be null, and unchanged is false unless a caller sets it.
 */
data class CachedJsonResponse(
    val statusCode: Int,
    val json: JSONObject?,
    val etag: String? = null,
    val unchanged: Boolean = false,
)
