/*
 * Builds JSON for a saved item and marks it deleted when body is null; a non-null body must parse
 * as a JSON object.
 */
package ru.dorvolia.android.data.sync

import org.json.JSONObject

data class SavedValue(
    val id: String,
    val body: String?,
    val updatedAt: Long,
) {
    fun json() = JSONObject()
        .put("updatedAt", updatedAt)
        .put("deleted", body == null)
        .put("value", body?.let(::JSONObject) ?: JSONObject.NULL)

    fun account() = AccountValue("dorvolia_saved_items", id, json().toString(), updatedAt)
}
