package ru.dorvolia.android.data.network

import org.json.JSONObject

/**
 * json and etag can be null; unchanged is true for a 304 that repeated the sent ETag.
 */
data class CachedJsonResponse(
    val statusCode: Int,
    val json: JSONObject?,
    val etag: String? = null,
) {
    val unchanged: Boolean get() = statusCode == 304
}
