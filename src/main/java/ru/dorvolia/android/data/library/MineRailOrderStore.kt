/*
 * Stores a user-chosen order of MineRail entries in a preferences DataStore, as a JSON array of
 * names under the key "order", and offers pure helpers to complete and reorder that list. Both
 * read and save pass the list through completeMineRailOrder, so callers always get every entry
 * once.
 */
@file:JvmName("MineRailOrderStoreKt")

package ru.dorvolia.android.data.library

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import ru.dorvolia.android.data.storage.PreferenceFiles

/** Stores the order of the Mine rails. */
class MineRailOrderStore(context: Context) {
    private val data: DataStore<Preferences> = context.applicationContext.mineOrderData

    suspend fun read(): List<MineRail> = decode(data.data.first()[stringPreferencesKey("order")])

    suspend fun save(order: List<MineRail>) {
        data.edit { it[stringPreferencesKey("order")] = JSONArray(completeMineRailOrder(order).map(MineRail::name)).toString() }
    }

    // Oversized or malformed input falls back to the default order.
    private fun decode(raw: String?): List<MineRail> = runCatching {
        if (raw == null || raw.length > 4_096) return@runCatching emptyList()
        // A malformed string makes JSONArray throw, and runCatching turns that into the default
        // order. Only the first 64 slots are read, and unknown names are dropped.
        val array = JSONArray(raw)
        (0 until array.length().coerceAtMost(64)).mapNotNull { index ->
            MineRail.entries.firstOrNull { it.name == array.optString(index) }
        }
    }.getOrDefault(emptyList()).let(::completeMineRailOrder)
}

/**
 * Stored names come first, then the missing entries in declaration order. A duplicate keeps its
 * first position.
 */
fun completeMineRailOrder(values: List<MineRail>): List<MineRail> =
    (values + MineRail.entries).distinct()

fun moveMineRail(order: List<MineRail>, from: MineRail, to: MineRail): List<MineRail> {
    if (from == to || from !in order || to !in order) return order
    // The index of to is taken before the removal. In [A, B, C], moving A onto C gives [B, C, A].
    val target = order.indexOf(to)
    return order.toMutableList().apply {
        remove(from)
        add(target, from)
    }
}

val Context.mineOrderData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "mine_rail_order")
