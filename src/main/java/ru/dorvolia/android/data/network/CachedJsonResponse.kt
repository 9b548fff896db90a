package ru.dorvolia.android.data.network

import org.json.JSONObject

/**
 * json and etag can be null, and unchanged is false unless a caller sets it.
 */
internal data class CachedJsonResponse(
    val json: JSONObject?,
    val etag: String?,
    val unchanged: Boolean = false,
)
