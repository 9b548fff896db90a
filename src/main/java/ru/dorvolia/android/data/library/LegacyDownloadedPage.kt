/*
 * Rebuilds a work page for a legacy download entirely from stored data: it assembles the JSON that
 * WorkApi.parse reads, with one audio playlist keyed by the work id, and throws if parsing returns
 * null.
 */
package ru.dorvolia.android.data.library

import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkPage

fun LegacyDownloadedWork.offlinePage(): WorkPage =
    WorkApi().parse(
        JSONObject()
            .put(
                "work",
                JSONObject()
                    .put("id", id)
                    .put("title", title)
                    .put("imageUrl", cover)
                    .put("webUrl", "/media/work/$id"),
            ).put(
                "playlists",
                JSONObject().put(
                    "audio",
                    JSONObject()
                        .put("id", "work:${id}:audio")
                        .put("title", title)
                        .put(
                            "tracks",
                            JSONArray().also { result ->
                                tracks.forEach { track ->
                                    result.put(track.copy(title = title).toJson().put("src", track.url))
                                }
                            },
                        ),
                ),
            ),
    ) ?: error("Required value was null.")
