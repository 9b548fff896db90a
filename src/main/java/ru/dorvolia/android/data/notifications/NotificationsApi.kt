/*
 * Wraps the server's per-installation push endpoints: registering preferences, paging message
 * history and confirming receipts. Every path is built from the installation id, and every call
 * passes the installation secret to SafeApiClient.
 */
package ru.dorvolia.android.data.notifications

import org.json.JSONArray
import org.json.JSONObject

import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

class NotificationsApi(private val client: SafeApiClient = SafeApiClient()) {
    private fun path(settings: PushSettings) = "/api/app/v1/push/installations/${settings.id}"

    suspend fun register(settings: PushSettings, allowed: Boolean): ApiResult<JSONObject> = client.postObject(
        path(settings),
        JSONObject()
            .put("fid", settings.fid ?: JSONObject.NULL)
            .put("enabled", settings.enabled && allowed)
            .put("media", settings.media)
            .put("fund", settings.fund)
            .put("announcements", settings.announcements)
            .put("app_version", "0.1.3 (44)"),
        settings.secret,
    )

    suspend fun messages(settings: PushSettings, before: Long?): ApiResult<JSONObject> {
        // Without a cursor the query string is empty and no before parameter is sent.
        val query = before?.let { "?before=$it" }.orEmpty()
        return client.getObject(path(settings) + "/messages$query", settings.secret)
    }

    // Reports ids of messages whose receipt or opening has not been sent yet.
    suspend fun acknowledge(settings: PushSettings, messages: List<AppNotification>): ApiResult<JSONObject> =
        client.postObject(
            path(settings) + "/receipts",
            JSONObject()
                .put("received", JSONArray(messages.filter { it.receivedPending }.map { it.id }))
                .put("opened", JSONArray(messages.filter { it.openedPending }.map { it.id })),
            settings.secret,
        )
}
