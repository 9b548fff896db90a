/*
 * Holds which bookmarks an export covers, and turns that choice into a JSON string and back.
 * json() writes every field, with missing optional values written as explicit JSON null, and
 * parse() reads them back.
 */
package ru.dorvolia.android.data.reading

import org.json.JSONObject

data class BookmarkExportSelection(
    val source: String = "all",
    val bookId: Long? = null,
    val id: String? = null,
    val page: Int? = null,
    val bookSlug: String? = null,
) {
    /**
     * Null fields are written as JSONObject.NULL instead of being left out, so every key is
     * present and parse() can check each one with isNull.
     */
    fun json(): String = JSONObject()
        .put("source", source)
        .put("bookId", bookId ?: JSONObject.NULL)
        .put("id", id ?: JSONObject.NULL)
        .put("page", page ?: JSONObject.NULL)
        .put("bookSlug", bookSlug ?: JSONObject.NULL)
        .toString()

    companion object {
        // Throws JSONException if raw is not a JSON object or has no source key. A missing
        // optional key reads as null, because isNull is also true for absent keys.
        fun parse(raw: String): BookmarkExportSelection {
            val value = JSONObject(raw)
            return BookmarkExportSelection(
                source = value.getString("source"),
                bookId = if (value.isNull("bookId")) null else value.getLong("bookId"),
                id = if (value.isNull("id")) null else value.getString("id"),
                page = if (value.isNull("page")) null else value.getInt("page"),
                bookSlug = if (value.isNull("bookSlug")) null else value.getString("bookSlug"),
            )
        }
    }
}
