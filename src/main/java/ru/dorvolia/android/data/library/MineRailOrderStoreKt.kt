@file:JvmName("MineRailOrderStoreKt")

package ru.dorvolia.android.data.library

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

/**
 * Duplicates keep their first position, and rails missing from values follow in declaration order.
 */
fun completeMineRailOrder(values: List<MineRail>): List<MineRail> =
    (values + MineRail.entries).distinct()

fun moveMineRail(order: List<MineRail>, from: MineRail, to: MineRail): List<MineRail> {
    if (from == to || from !in order || to !in order) return order
    // The index is taken before removal, so in [A, B, C, D] moving A onto C gives [B, C, A, D].
    val target = order.indexOf(to)
    return order.toMutableList().apply {
        remove(from)
        add(target, from)
    }
}

val Context.mineOrderData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "mine_rail_order")
