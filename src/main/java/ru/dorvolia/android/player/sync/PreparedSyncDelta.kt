package ru.dorvolia.android.player.sync

import org.json.JSONObject

/** Delta, тело которой полностью соответствует выбранному клиентом лимиту. */
internal data class PreparedSyncDelta(
    val delta: StateSyncDelta,
    val body: JSONObject,
)
