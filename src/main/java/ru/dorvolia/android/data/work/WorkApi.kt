/*
 * Fetches work pages, artwork and recommendations through SafeApiClient and turns their JSON into
 * app models. get and resolve both send the response through parse. parse requires a work object
 * with a positive id and a non-blank title, then builds text, notices, playback queues, authors,
 * books, categories and other works using separate helpers. Each public call returns ApiResult: an
 * invalid id or href fails before any request, with false as the second argument, and parse
 * exceptions become a failure message. Coroutine cancellation is rethrown.
 */
package ru.dorvolia.android.data.work

import org.json.JSONObject
import ru.dorvolia.android.player.PlaybackQueue
import ru.dorvolia.android.player.PlaybackTrack
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import ru.dorvolia.android.data.media.MediaCatalogCard
import ru.dorvolia.android.data.media.mediaCard
import ru.dorvolia.android.data.media.mediaObjects
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

/**
 * Returns the audio or video queue together with the index of the first track carrying fileId. The
 * result is null for an unknown kind, a missing queue or a file not found in the queue.
 */
fun WorkPage.playbackFile(fileId: Long, kind: String): Pair<PlaybackQueue, Int>? {
    val queue = when (kind) {
        "audio" -> audio
        "video" -> video
        else -> null
    } ?: return null
    return queue.tracks.indexOfFirst { it.fileId == fileId }
        .takeIf { it >= 0 }
        ?.let { queue to it }
}

/**
 * Skips track entries that are not objects, lack a positive fileId or lack src. Missing titles
 * become "Файл <fileId>" and missing ids become "kind:fileId"; for example, audio file 7 gets the
 * id audio:7. A track's own notice overrides the work-level one.
 */
private fun JSONObject.queue(
    kind: String,
    workId: String,
    workTitle: String,
    fallbackForeignAgentNotice: String?,
): PlaybackQueue? {
    val array = optJSONArray("tracks") ?: return null
    val tracks = buildList {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val fileId = item.optLong("fileId").takeIf { it > 0 } ?: continue
            val src = item.optional("src") ?: continue
            val title = item.optional("title") ?: "Файл $fileId"
            val track = PlaybackTrack(
                id = item.optional("id") ?: "$kind:$fileId",
                fileId = fileId,
                kind = kind,
                title = title,
                url = src,
                workId = workId,
                workTitle = workTitle,
                artist = item.optional("artist"),
                cover = item.optional("cover"),
                durationSeconds = item.optLong("durationSeconds"),
                downloadUrl = item.optional("downloadUrl"),
                foreignAgentNotice = item.optional("foreignAgentNotice") ?: fallbackForeignAgentNotice,
            )
            // Entries that pass the checks above are still dropped when PlaybackTrack reports them
            // as not playable.
            if (track.isPlayable) add(track)
        }
    }
    // With no usable tracks the whole queue is null, so WorkPage holds either a non-empty queue or
    // nothing for that kind.
    if (tracks.isEmpty()) return null
    return PlaybackQueue(
        id = optional("id") ?: "work:$workId:$kind",
        title = optional("title") ?: workTitle,
        tracks = tracks,
        // start from the first track
        0,
    )
}

/**
 * isNull covers both missing keys and JSON null. The extra "null" check also rejects the literal
 * string value. Results are trimmed, so blank text counts as absent.
 */
private fun JSONObject.optional(key: String): String? =
    optString(key).trim().takeUnless { isNull(key) || it.isEmpty() || it == "null" }

class WorkApi(private val client: SafeApiClient = SafeApiClient()) {

    /**
     * Reads data.items and keeps cards that parse. It excludes the work itself, removes repeated
     * ids and keeps at most 10. A missing data or items level gives a read failure.
     */
    suspend fun recommendations(id: Long): ApiResult<List<MediaCatalogCard>> {
        if (id <= 0) return ApiResult.Failure("Неверный номер произведения.", false)
        return when (val response = client.getObject("/api/app/v1/works/$id/recommendations")) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> response.value.optJSONObject("data")?.optJSONArray("items")
                ?.mediaObjects()?.mapNotNull { it.mediaCard() }?.filterNot { it.id == id }
                ?.distinctBy { it.id }?.take(10)?.let { ApiResult.Success(it) }
                ?: ApiResult.Failure("Не удалось прочитать рекомендации.")
        }
    }

    /**
     * A successful result may still hold null when neither bigImageUrl nor imageUrl is present.
     */
    suspend fun artwork(id: Long): ApiResult<String?> = if (id <= 0) {
        ApiResult.Failure("Неверный номер произведения.", false)
    } else when (val response = client.getWorkObject("/api/app/v1/works/$id")) {
        is ApiResult.Failure -> response
        is ApiResult.Success -> response.value.optJSONObject("work")?.let { work ->
            if (work.optLong("id") != id) return ApiResult.Failure("Не удалось прочитать обложку.")
            ApiResult.Success(work.optional("bigImageUrl") ?: work.optional("imageUrl"))
        } ?: ApiResult.Failure("Не удалось прочитать обложку.")
    }

    suspend fun resolve(href: String): ApiResult<WorkPage> {
        // The length is capped before encoding. Encoding keeps characters such as & and ? inside
        // the href parameter.
        if (href.length > 2048) return ApiResult.Failure("Некорректный адрес произведения.", false)
        val encoded = URLEncoder.encode(href, Charsets.UTF_8.name())
        return when (val response = client.getWorkObject("/api/app/v1/works/resolve?href=$encoded")) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> try {
                parse(response.value)?.let { ApiResult.Success(it) } ?: ApiResult.Failure("Сервер не сообщил произведение ссылки.")
            } catch (e: CancellationException) { throw e } catch (e: Exception) { ApiResult.Failure("Материал пришёл в неожиданном формате.") }
        }
    }

    /** The home feed's name for [get]. */
    suspend fun fetchDetails(id: Long): ApiResult<WorkPage> = get(id)

    suspend fun get(id: Long): ApiResult<WorkPage> {
        if (id <= 0) return ApiResult.Failure("Неверный номер произведения.", false)
        return when (val response = client.getWorkObject("/api/app/v1/works/$id")) {
            is ApiResult.Failure -> response
            is ApiResult.Success -> try {
                parse(response.value)?.let { ApiResult.Success(it) } ?: ApiResult.Failure("Не удалось прочитать материал.")
            } catch (e: CancellationException) { throw e } catch (e: Exception) { ApiResult.Failure("Материал пришёл в неожиданном формате.") }
        }
    }

    /**
     * Returns null when work is missing, the id is not positive or the title is blank. optString
     * turns a missing title into an empty string, which takes the null path.
     */
    internal fun parse(root: JSONObject): WorkPage? {
        val work = root.optJSONObject("work") ?: return null
        val workId = work.optLong("id"); if (workId <= 0) return null
        val title = work.optString("title").takeIf(String::isNotBlank) ?: return null
        val playback = root.optJSONObject("playlists")
        val description = work.optJSONObject("description")
        val shortText = description?.optional("annotationText")
        val fullText = description?.optional("fullText")
        val authorObject = root.optJSONObject("author")
        val authorNotice = authorObject?.optional("foreignAgent")
        // Falls back to the first notice found on the author or coauthors
        val notice = work.optional("foreignAgentNotice") ?: listOfNotNull(
            authorNotice,
            *root.optJSONArray("coauthors").mediaObjects().map { it.optional("foreignAgent") }.toTypedArray(),
        ).firstOrNull()
        val authorName = authorObject?.optional("name")
        val image = work.optional("bigImageUrl") ?: work.optional("imageUrl")
        // raw keeps the full response text alongside the parsed fields.
        val raw = root.toString()
        // The full description is preferred, and the annotation is used only when it is absent.
        val text = fullText ?: shortText
        val webUrl = work.optional("webUrl")
        // Arguments are positional, so their order must follow WorkPage's constructor. The boolean
        // is true only when the work reports hasVideo but no video object came under playlists.
        return WorkPage(
            workId, title, authorName, image, text, webUrl,
            playback?.optJSONObject("audio")?.queue("audio", workId.toString(), title, notice),
            playback?.optJSONObject("video")?.queue("video", workId.toString(), title, notice),
            work.optBoolean("hasVideo") && playback?.optJSONObject("video") == null,
            parseAuthors(root), parseBooks(root, workId), raw, shortText, fullText,
            parseCategories(root), parseOtherWorks(root, workId), notice,
        )
    }

    /**
     * The main author comes before coauthors. Entries lacking a positive id or a name are dropped.
     * distinctBy keeps the first occurrence, so the main author wins over a coauthor with the same
     * id. The notice comes from foreignAgent, or else foreignAgentNotice.
     */
    private fun parseAuthors(root: JSONObject): List<WorkAuthor> {
        val coauthors = root.optJSONArray("coauthors")?.let { values ->
            (0 until values.length()).mapNotNull { values.optJSONObject(it) }
        }.orEmpty()
        val people = listOfNotNull(root.optJSONObject("author")) + coauthors
        return people.mapNotNull { value ->
            val id = value.optLong("id"); val name = value.optional("name")
            if (id <= 0 || name == null) null else WorkAuthor(id, name, value.optional("href"), value.optional("foreignAgent") ?: value.optional("foreignAgentNotice"))
        }.distinctBy(WorkAuthor::id)
    }

    /**
     * Books need a positive fileId, and formats need both key and url. A missing label becomes the
     * uppercased key, for example epub to EPUB. Each book records workId so open targets can carry
     * it.
     */
    private fun parseBooks(root: JSONObject, workId: Long): List<WorkBook> {
        val books = root.optJSONObject("media")?.optJSONArray("books") ?: return emptyList()
        return (0 until books.length()).mapNotNull { index ->
            val book = books.optJSONObject(index) ?: return@mapNotNull null
            val fileId = book.optLong("fileId"); if (fileId <= 0) return@mapNotNull null
            val formats = book.optJSONArray("formats")?.let { values ->
                (0 until values.length()).mapNotNull { formatIndex ->
                    val format = values.optJSONObject(formatIndex) ?: return@mapNotNull null
                    val key = format.optional("key") ?: return@mapNotNull null
                    val url = format.optional("url") ?: return@mapNotNull null
                    WorkBookFormat(key, format.optional("label") ?: key.uppercase(), url, format.optBoolean("readable"))
                }
            }.orEmpty()
            WorkBook(fileId, book.optional("title") ?: "Книга $fileId", formats, book.optBoolean("notReadable"), workId)
        }
    }

    /**
     * Categories need a positive id and a name, and only the first entry for each id is kept.
     */
    private fun parseCategories(root: JSONObject): List<WorkCategory> {
        val values = root.optJSONArray("categories") ?: return emptyList()
        return (0 until values.length()).mapNotNull { index ->
            val value = values.optJSONObject(index) ?: return@mapNotNull null
            val id = value.optLong("id"); if (id <= 0) return@mapNotNull null
            WorkCategory(id, value.optional("name") ?: return@mapNotNull null, value.optional("href"))
        }.distinctBy(WorkCategory::id)
    }

    /**
     * Removes the current work and repeated ids from the author's other works.
     */
    private fun parseOtherWorks(root: JSONObject, currentId: Long) = root.optJSONObject("related")
        ?.optJSONArray("authorOtherWorks").mediaObjects().mapNotNull(JSONObject::mediaCard)
        .filter { it.id != currentId }.distinctBy { it.id }
}
