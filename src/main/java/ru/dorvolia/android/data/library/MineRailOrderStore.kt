package ru.dorvolia.android.data.library

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray

/** Stores the order of the Mine rails. */
class MineRailOrderStore(context: Context) {
    private val data: DataStore<Preferences> = context.applicationContext.mineOrderData

    suspend fun read(): List<MineRail> = decode(data.data.first()[stringPreferencesKey("order")])

    suspend fun save(order: List<MineRail>) {
        // Names are stored instead of positions, and the order is completed first, so the saved
        // list always holds every rail exactly once.
        data.edit { it[stringPreferencesKey("order")] = JSONArray(completeMineRailOrder(order).map(MineRail::name)).toString() }
    }

    // Oversized or malformed input falls back to the default order.
    private fun decode(raw: String?): List<MineRail> = runCatching {
        // A missing key gives the default order. At most 64 entries are read, unknown names are
        // dropped, and absent rails are appended.
        if (raw == null || raw.length > 4_096) return@runCatching emptyList()
        val array = JSONArray(raw)
        (0 until array.length().coerceAtMost(64)).mapNotNull { index ->
            MineRail.entries.firstOrNull { it.name == array.optString(index) }
        }
    }.getOrDefault(emptyList()).let(::completeMineRailOrder)
}
