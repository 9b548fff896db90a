package ru.dorvolia.android.data.library

import android.database.Cursor
import org.json.JSONObject

private fun Cursor.text(index: Int): String? =
    getString(index)?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

private fun Cursor.number(index: Int): Long? =
    getString(index)?.toLongOrNull()

/**
 * Numbers are accepted as text. Blank, "null" or over-max values give null.
 */
private fun JSONObject.field(key: String, max: Int): String? =
    (opt(key) as? String ?: (opt(key) as? Number)?.toString())
        ?.trim()
        ?.takeIf { it.isNotEmpty() && it != "null" && it.length <= max }
