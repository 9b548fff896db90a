/*
 * Fetches pages from the app content API and turns their JSON into ContentPage objects. resolve
 * looks a page up by link, and get looks one up by kind and numeric id. Both unwrap the response's
 * "data" object through parseContent and turn a missing or unreadable one into a failure. Parsing
 * is lenient: malformed entries, unknown block types and empty run text are skipped instead of
 * failing the page. Only a title and a blocks array are required.
 */
package ru.dorvolia.android.data.content

import java.net.URLEncoder
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient
import org.json.JSONArray
import org.json.JSONObject

class ContentApi(private val client: SafeApiClient = SafeApiClient()) {
    /**
     * The href is URL-encoded, and staticPage switches to the pages/resolve endpoint.
     */
    suspend fun resolve(url: String, staticPage: Boolean = false): ApiResult<ContentPage> =
        when (val result = client.getObject("/api/app/v1/content/${if (staticPage) "pages/resolve" else "resolve"}?href=${URLEncoder.encode(url, "UTF-8")}")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> ApiResult.Success(
                result.value.optJSONObject("data")?.let(::parseContent) ?: return ApiResult.Failure("Не удалось прочитать статью."),
            )
        }

    /** The article screen's name for [resolve]. */
    suspend fun article(url: String, staticPage: Boolean = false): ApiResult<ContentPage> = resolve(url, staticPage)

    suspend fun get(kind: String, id: Long): ApiResult<ContentPage> {
        // Anything outside the three kinds, or an id that is not positive, fails here without a
        // request.
        if (kind !in setOf("blog","bible","fond_news") || id <= 0) return ApiResult.Failure("Неверный адрес статьи.", false)
        return when (val result = client.getObject("/api/app/v1/content/$kind/$id")) {
            is ApiResult.Failure -> result
            is ApiResult.Success -> ApiResult.Success(
                result.value.optJSONObject("data")?.let(::parseContent) ?: return ApiResult.Failure("Не удалось прочитать статью."),
            )
        }
    }
}

/** Парсит ответ с контентом страницы; tolerant (неизвестные типы/аттрибуты игнорируются). */
fun parseContent(json: JSONObject): ContentPage? {
    val title = json.optString("title")
    // optString yields "" for a missing title, so such a page parses to null.
    if (title.isBlank()) return null
    val blocksArr = json.optJSONArray("blocks") ?: return null
    // Footnotes are optional. An entry without an id or blocks is skipped.
    val footnotes = buildMap<String, List<ContentBlock>> {
        json.optJSONArray("footnotes")?.let { arr ->
            for (i in 0 until arr.length()) {
                val fn = arr.optJSONObject(i) ?: continue
                val id = fn.optionalText("id") ?: continue
                val fnBlocksArr = fn.optJSONArray("blocks") ?: continue
                val parsed = parseContentBlocks(fnBlocksArr)
                // A footnote whose blocks all drop out is left out. For a repeated id, the later
                // entry wins.
                if (parsed.isNotEmpty()) this[id] = parsed
            }
        }
    }
    return ContentPage(
        title = title,
        author = json.optionalText("author"),
        date = json.optionalText("date"),
        imageUrl = json.optionalText("imageUrl"),
        webUrl = json.optionalText("webUrl"),
        blocks = parseContentBlocks(blocksArr),
        footnotes = footnotes,
        kind = json.optionalText("kind"),
    )
}

@Suppress("CyclomaticComplexMethod", "NestedBlockDepth", "LoopWithTooManyJumpStatements", "ReturnCount")
fun parseContentBlocks(blocksArr: JSONArray): List<ContentBlock> = buildList {
    val known = setOf(
        "paragraph", "heading", "quote", "list_item", "code", "image", "media",
    )
    for (i in 0 until blocksArr.length()) {
        val b = blocksArr.optJSONObject(i) ?: continue
        val type = b.optString("type")
        // Unknown types drop the whole block, runs included.
        if (type !in known) continue
        val runsArr = b.optJSONArray("runs")
        // The level defaults to 2 and is clamped for every block type, so 9 becomes 6 and 0
        // becomes 1.
        val level = b.optInt("level", 2).coerceIn(1, 6)
        val runs = buildList {
            val count = runsArr?.length() ?: 0
            for (j in 0 until count) {
                val r = runsArr?.optJSONObject(j) ?: continue
                // Raw text keeps its surrounding spaces, so the spacing between runs survives.
                // Runs with empty or missing text are dropped.
                val text = r.rawOptionalText("text") ?: continue
                // Any script value other than super or sub becomes null.
                val script = r.optionalText("script")?.takeIf { it == "super" || it == "sub" }
                add(
                    ContentRun(
                        text = text,
                        bold = r.optBoolean("bold"),
                        italic = r.optBoolean("italic"),
                        href = r.optionalText("href"),
                        footnoteId = r.optionalText("footnoteId"),
                        underline = r.optBoolean("underline"),
                        strike = r.optBoolean("strike"),
                        script = script,
                    ),
                )
            }
        }
        // Blocks are kept even with no runs, for example an image that has only a url.
        add(
            ContentBlock(
                type = type,
                level = level,
                runs = runs,
                imageUrl = b.optionalText("url"),
                caption = b.optionalText("caption"),
                marker = b.optionalText("marker"),
            ),
        )
    }
}

/** Обрезанное значение; null для отсутствующих, пустых и "null". */
private fun JSONObject.optionalText(key: String): String? =
    optString(key).trim().takeIf { !isNull(key) && it.isNotEmpty() && !it.equals("null", ignoreCase = true) }

/** Значение как есть, без обрезки пробелов; null для отсутствующих и пустых. */
private fun JSONObject.rawOptionalText(key: String): String? =
    optString(key).takeIf { has(key) && !isNull(key) && it.isNotEmpty() }
