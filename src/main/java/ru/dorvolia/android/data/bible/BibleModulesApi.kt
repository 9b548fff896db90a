/*
 * Loads Bible reader module data from the server through a SafeApiClient and turns the JSON
 * replies into app models. Each BibleModulesApi method builds a path and query, calls
 * client.getObject, passes any ApiResult.Failure through unchanged and parses the Success value.
 * passage and mainTranslation share passageJson to build the passage request. The top-level
 * parsers read the module list and the passage sections, and passage parsing appends
 * BibleModuleText rows through small MutableList helpers. Every JSON array read is capped (at 50
 * to 10000 items), and blank strings or the literal text "null" count as absent.
 */
package ru.dorvolia.android.data.bible

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.data.bible.reader.BibleVerse
import ru.dorvolia.android.data.content.TextFootnote
import ru.dorvolia.android.data.network.ApiResult
import ru.dorvolia.android.data.network.SafeApiClient

/**
 * The client defaults to a new SafeApiClient, and every request passes the caller's token through
 * to it.
 */
class BibleModulesApi(private val client: SafeApiClient = SafeApiClient()) {
  suspend fun choices(token: String?): ApiResult<List<BibleModuleChoice>> {
    val result = client.getObject("/bible-reader/api/modules/", token)
    // The cast on the next line relies on any result that is not a Failure being a Success.
    if (result is ApiResult.Failure) return result
    val data = (result as ApiResult.Success).value
    // The check is false for a null or blank token, so a guest answer is accepted when no token
    // was sent. A sent token that the server still treats as a guest becomes a 401 failure instead
    // of a guest module list.
    if (token?.isNotBlank() == true && data.optBoolean("isGuest")) {
      return ApiResult.Failure("Сессия не подтверждена сервером. Войдите в аккаунт снова.", false, 401)
    }
    return ApiResult.Success(parseModuleChoices(data))
  }

  /**
   * Fetches the combined passage JSON and flattens all of its sections into one list through
   * parseModulePassage.
   */
  suspend fun passage(
    coords: BiblePassageCoordinates,
    selection: Map<String, Set<String>>,
    word: String,
    token: String?,
    mainBibleId: String? = null,
  ): ApiResult<List<BibleModuleText>> {
    val passage = passageJson(coords, selection, word, token, mainBibleId)
    if (passage is ApiResult.Failure) return passage
    return ApiResult.Success(parseModulePassage((passage as ApiResult.Success).value))
  }

  private suspend fun passageJson(
    coords: BiblePassageCoordinates,
    selection: Map<String, Set<String>>,
    word: String,
    token: String?,
    mainBibleId: String?,
  ): ApiResult<JSONObject> {
    // Invalid coordinates fail here without making a request.
    if (!coords.valid) return ApiResult.Failure("Для этого отрывка нет координат модуля.", false)
    // For example, book 40, chapter 5, verses 3 to 9 gives "bookNumber=40&chapter=5&from=3&to=9".
    // These numbers are inserted without encoding.
    val query = mutableListOf("bookNumber=${coords.book}", "chapter=${coords.chapter}", "from=${coords.from}", "to=${coords.to}")
    // The id is sent only if it has 1 to 20 digits with no leading zero. An id such as "0" or
    // "12a" is dropped without an error.
    mainBibleId?.takeIf { it.matches(Regex("[1-9][0-9]{0,19}")) }?.let { query += "bibleModuleId=$it" }
    // Types missing from PARAMETERS and empty sets are skipped. At most 8 ids per type are taken
    // in the set's iteration order, joined with commas and URL-encoded, so "1,2" is sent as
    // "1%2C2".
    for ((type, ids) in selection) {
      val param = PARAMETERS[type] ?: continue
      if (ids.isEmpty()) continue
      query += "$param=${URLEncoder.encode(ids.take(8).joinToString(","), "UTF-8")}"
    }
    // The word is trimmed, cut to 80 characters and encoded. A blank word adds no parameter.
    if (word.isNotBlank()) query += "word=${URLEncoder.encode(word.trim().take(80), "UTF-8")}"
    return client.getObject("/bible-reader/api/modules/passage/?${query.joinToString("&")}", token)
  }

  /**
   * Reuses passageJson with no selection and no word, then reads only the "bible" section. The id
   * goes through the same digit check.
   */
  suspend fun mainTranslation(coords: BiblePassageCoordinates, id: String?, token: String?): ApiResult<List<BibleVerse>> {
    val result = passageJson(coords, emptyMap(), "", token, id)
    if (result is ApiResult.Failure) return result
    val bible = (result as ApiResult.Success).value.optJSONObject("bible")
    val message = bible?.optString("error")?.takeIf { it.isNotBlank() && it != "null" }
    val rows = bible?.optJSONObject("data")?.optJSONArray("verses")
    val verses = mutableListOf<BibleVerse>()
    // Reads at most 200 rows. A row is kept only if it has a positive verse number and non-blank
    // text.
    for (index in 0 until minOf(rows?.length() ?: 0, 200)) {
      val row = rows?.optJSONObject(index) ?: continue
      val verse = row.optInt("verse")
      val text = row.optString("text").takeIf { it.isNotBlank() && it != "null" }
      if (verse > 0 && text != null) verses += BibleVerse(0, verse, text)
    }
    // A server error message wins even when verses were parsed. With no message and no verses, a
    // generic "no text" failure is returned.
    if (message != null || verses.isEmpty()) return ApiResult.Failure(message ?: "В модуле нет текста этой главы.")
    return ApiResult.Success(verses)
  }

  suspend fun chapter(id: String, book: Int, chapter: Int, token: String?): ApiResult<List<BibleVerse>> {
    // The id, book (1..9999) and chapter (1..200) are checked before the request because they go
    // straight into the path.
    if (!id.matches(Regex("[1-9][0-9]{0,19}")) || book !in 1..9999 || chapter !in 1..200) {
      return ApiResult.Failure("Неверная глава модуля.", false)
    }
    val result = client.getObject("/api/bible/modules/$id/chapter/$book/$chapter/", token)
    if (result is ApiResult.Failure) return result
    val data = (result as ApiResult.Success).value
    val verseRows = data.optJSONArray("verses")
    val storyRows = data.optJSONArray("stories")
    // Story titles are collected first so they can be attached to verses by number. A story
    // without a verse reads as 0 and never matches, because verses must be positive.
    val stories = mutableListOf<Pair<Int, String>>()
    for (index in 0 until minOf(storyRows?.length() ?: 0, 200)) {
      val row = storyRows?.optJSONObject(index) ?: continue
      val title = row.optString("title")
      if (title.isNotBlank() && title != "null") stories += row.optInt("verse") to title
    }
    // groupBy keeps the server order, so two titles at verse 1 attach as [first, second].
    val storiesByVerse = stories.groupBy({ it.first }, { it.second })
    val verses = mutableListOf<BibleVerse>()
    for (index in 0 until minOf(verseRows?.length() ?: 0, 200)) {
      val row = verseRows?.optJSONObject(index) ?: continue
      val verse = row.optInt("verse")
      val text = row.optString("text")
      if (verse > 0 && text.isNotBlank() && text != "null") {
        verses += BibleVerse(0, verse, text, storiesByVerse[verse] ?: emptyList())
      }
    }
    if (verses.isEmpty()) return ApiResult.Failure("В модуле нет текста этой главы.")
    return ApiResult.Success(verses)
  }

  suspend fun plan(id: String, day: Int, translation: String, token: String?, mainBibleId: String?): ApiResult<BiblePlanDay> {
    // Only the module id and day are checked here. The translation and mainBibleId are appended to
    // the path as given.
    if (!id.matches(Regex("[1-9][0-9]{0,19}")) || day !in 1..100000) {
      return ApiResult.Failure("Неверный день плана чтения.", false)
    }
    val main = mainBibleId?.let { "&bibleModuleId=$it" }.orEmpty()
    val path = "/bible-reader/api/modules/reading-plan/?moduleId=$id&day=$day&translation=$translation$main"
    val result = client.getObject(path, token)
    if (result is ApiResult.Failure) return result
    val data = (result as ApiResult.Success).value
    // A successful reply that is not marked authenticated is still turned into a 401 failure.
    if (!data.optBoolean("authenticated")) return ApiResult.Failure("Для плана чтения войдите в аккаунт.", false, 401)
    val rows = data.optJSONArray("items")
    val passages = mutableListOf<BibleModuleText>()
    for (index in 0 until minOf(rows?.length() ?: 0, 100)) {
      val row = rows?.optJSONObject(index) ?: continue
      val label = row.optString("displayLabel")
      // Falls back to the plain "text" field when "passageText" is missing
      val passageText = row.optString("passageText").takeIf { it.isNotBlank() && it != "null" }
        ?: row.optString("text").takeIf { it != "null" }.orEmpty()
      // A link is kept only if it points inside /bible-reader/, otherwise it is null.
      val href = row.optString("href").takeIf { it.startsWith("/bible-reader/") }
      passages += BibleModuleText(label, passageText, href)
    }
    // dayNumber falls back to the requested day. A previous or next day that is missing or 0
    // becomes null.
    return ApiResult.Success(
      BiblePlanDay(
        data.optInt("dayNumber", day),
        data.optInt("prevDayNumber").takeIf { it > 0 },
        data.optInt("nextDayNumber").takeIf { it > 0 },
        passages,
      ),
    )
  }

  /**
   * Searches module content. The query is trimmed and cut to 120 characters, and morphology is
   * always sent as the opposite of exact.
   */
  suspend fun search(
    query: String,
    translation: String,
    selection: Map<String, Set<String>>,
    token: String?,
    mainBibleId: String?,
    bookSlug: String? = null,
    exact: Boolean = false,
  ): ApiResult<List<BibleSearchHit>> {
    val parameters = mutableListOf(
      "q=${URLEncoder.encode(query.trim().take(120), "UTF-8")}",
      "translation=$translation",
      "scope=modules",
      "morphology=${!exact}",
      "exact=$exact",
    )
    if (bookSlug != null) parameters += "book=${URLEncoder.encode(bookSlug, "UTF-8")}"
    mainBibleId?.let { parameters += "bibleModuleId=$it" }
    // Only the bible, commentary and dictionary selections are sent, so a crossReference selection
    // is ignored. getValue cannot fail because all three keys are in PARAMETERS.
    for (type in listOf("bible", "commentary", "dictionary")) {
      val ids = selection[type]?.takeIf { it.isNotEmpty() } ?: continue
      parameters += "${PARAMETERS.getValue(type)}=${URLEncoder.encode(ids.take(8).joinToString(","), "UTF-8")}"
    }
    val result = client.getObject("/bible-reader/api/search/?${parameters.joinToString("&")}", token)
    if (result is ApiResult.Failure) return result
    val rows = (result as ApiResult.Success).value.optJSONArray("results")
    val hits = mutableListOf<BibleSearchHit>()
    for (index in 0 until minOf(rows?.length() ?: 0, 100)) {
      val row = rows?.optJSONObject(index) ?: continue
      val path = row.optString("path")
      // Up to 100 rows are scanned, and only hits whose path stays inside /bible-reader/ are kept,
      // so fewer than 100 hits may come back.
      if (path.startsWith("/bible-reader/")) {
        hits += BibleSearchHit(
          row.optString("title"),
          row.optString("description").takeIf { it != "null" }.orEmpty(),
          path,
          row.optString("type"),
        )
      }
    }
    return ApiResult.Success(hits)
  }

  private companion object {
    /**
     * Maps selection type keys to the query parameter names that carry their module ids.
     */
    val PARAMETERS = mapOf(
      "bible" to "bibleMaterialsModuleIds",
      "commentary" to "commentaryModuleIds",
      "dictionary" to "dictionaryModuleIds",
      "crossReference" to "crossReferenceModuleIds",
    )
  }
}

/**
 * The result is grouped by type in the fixed order of the list below. A reply without a "choices"
 * object gives an empty list.
 */
internal fun parseModuleChoices(root: JSONObject): List<BibleModuleChoice> {
    val result = mutableListOf<BibleModuleChoice>()
    val choices = root.optJSONObject("choices") ?: return result
    listOf("bible", "commentary", "dictionary", "crossReference", "readingPlan").forEach { type ->
        val array = choices.optJSONArray(type) ?: return@forEach
        for (index in 0 until minOf(array.length(), 100)) {
            val item = array.optJSONObject(index) ?: continue
            val userModuleId = item.optString("userModuleId")
            val title = item.optString("title").trim()
            // The id must be a positive digit string, and the trimmed title must be neither blank
            // nor "null".
            if (!Regex("[1-9][0-9]{0,19}").matches(userModuleId) || title.isBlank() || title == "null") continue
            // Reads up to 10000 day values. Non-positive values, including non-numbers that optInt
            // reads as 0, are dropped, and the rest are sorted ascending with duplicates kept.
            val days = item.optJSONArray("readingPlanDays")?.let { values ->
                (0 until minOf(values.length(), 10000)).map(values::optInt).filter { it > 0 }.sorted()
            }.orEmpty()
            val books = item.optJSONArray("books")?.let { values ->
                (0 until minOf(values.length(), 100)).mapNotNull { position ->
                    val book = values.optJSONObject(position) ?: return@mapNotNull null
                    val slug = book.optString("readerSlug")
                    val chapterCount = book.optInt("chapterCount")
                    val number = book.optInt("bookNumber")
                    // A book needs a slug, 1..200 chapters and a number in 1..9999. A missing
                    // readerBookOrder reads as NaN, and Double ordering puts such books last.
                    if (slug.isBlank() || slug == "null" || chapterCount !in 1..200 || number !in 1..9999) return@mapNotNull null
                    BibleModuleBook(
                        slug = slug,
                        title = book.optString("title"),
                        shortTitle = book.optString("shortTitle"),
                        number = number,
                        order = book.optDouble("readerBookOrder"),
                        chapterCount = chapterCount,
                    )
                }.sortedBy(BibleModuleBook::order)
            }.orEmpty()
            // Plan counts are clamped: day count to 0..100000, and min and max day (defaults 1 and
            // 365) to 1..100000. Nothing requires min to be at most max.
            result +=
                BibleModuleChoice(
                    id = userModuleId,
                    title = title,
                    group = type,
                    planDays = days,
                    books = books,
                    planDayCount = item.optInt("readingPlanDayCount").coerceIn(0, 100_000),
                    planMinDay = item.optInt("readingPlanMinDay", 1).coerceIn(1, 100_000),
                    planMaxDay = item.optInt("readingPlanMaxDay", 365).coerceIn(1, 100_000),
                    isDefault = item.optBoolean("isDefault"),
                )
        }
    }
    return result
}

internal fun parseModulePassage(root: JSONObject): List<BibleModuleText> {
    val result = mutableListOf<BibleModuleText>()
    // Sections are read in this fixed order. A section with an error adds one "unavailable" row
    // holding the message, and its data is skipped.
    listOf("bible", "bibleMaterials", "commentaries", "dictionary", "crossReferences").forEach { key ->
        val section = root.optJSONObject(key) ?: return@forEach
        section.optTrimmedText("error")?.let {
            result += BibleModuleText("Материал недоступен", it)
            return@forEach
        }
        val data = section.optJSONObject("data") ?: return@forEach
        // The main translation is tagged "main", while extra Bible modules are tagged "bible".
        when (key) {
            "bible" -> result.addVerses(data, moduleTitle(data.optJSONObject("module")), "main")
            "bibleMaterials" ->
                data.optJSONArray("modules")?.forEachObject { item ->
                    result.addVerses(item, moduleTitle(item.optJSONObject("module")), "bible")
                }
            "commentaries" ->
                data.optJSONArray("items")?.forEachObject { item ->
                    item.optTrimmedText("text")?.let { text ->
                        result += BibleModuleText(
                            title = moduleTitle(item.optJSONObject("module")),
                            text = text,
                            moduleId = item.optJSONObject("module")?.optString("id"),
                            group = "commentary",
                            verseFrom = item.optInt("verseFrom").takeIf { it > 0 },
                            verseTo = item.optInt("verseTo").takeIf { it > 0 },
                            chapterFrom = item.optInt("chapterFrom").takeIf { it > 0 },
                            chapterTo = item.optInt("chapterTo").takeIf { it > 0 },
                        )
                    }
                }
            "dictionary" -> {
                // Both entries and search results go through addDictionaryEntry, so the same entry
                // can appear twice.
                data.optJSONArray("entries")?.forEachObject { result.addDictionaryEntry(it) }
                data.optJSONObject("search")?.optJSONArray("results")?.forEachObject { result.addDictionaryEntry(it) }
            }
            "crossReferences" -> {
                // Cross references come per module when a non-empty modules array exists.
                // Otherwise the section data itself is read as one module.
                val modules = data.optJSONArray("modules")
                if (modules != null && modules.length() > 0) {
                    modules.forEachObject { result.addReferences(it) }
                } else {
                    result.addReferences(data)
                }
            }
        }
    }
    return result
}

/**
 * The title is "source · n". A verse without a number gets "· 0" in its title and a null
 * verseFrom. Footnote markers are resolved against this module's data.
 */
private fun MutableList<BibleModuleText>.addVerses(data: JSONObject, source: String, kind: String) {
    data.optJSONArray("verses")?.forEachObject { verse ->
        val text = verse.optTrimmedText("text") ?: return@forEachObject
        add(
            BibleModuleText(
                title = "$source · ${verse.optInt("verse")}",
                text = text,
                footnotes = parseBibleFootnotes(verse, data),
                moduleId = data.optJSONObject("module")?.optString("id"),
                group = kind,
                verseFrom = verse.optInt("verse").takeIf { it > 0 },
            ),
        )
    }
}

private fun MutableList<BibleModuleText>.addDictionaryEntry(item: JSONObject) {
    // definitionPlain is preferred over shortDefinition, and an entry with neither is skipped.
    val text = item.optTrimmedText("definitionPlain") ?: item.optTrimmedText("shortDefinition") ?: return
    add(
        BibleModuleText(
            title = item.optTrimmedText("topic") ?: moduleTitle(item.optJSONObject("module")),
            text = text,
            moduleId = item.optJSONObject("module")?.optString("id"),
            group = "dictionary",
            verseFrom = item.optInt("verse").takeIf { it > 0 },
        ),
    )
}

private fun MutableList<BibleModuleText>.addReferences(data: JSONObject) {
    // Adds one row per reference, flattened across all verses. The row text is the displayLabel,
    // or else the canonicalReference.
    data.optJSONArray("verses")?.forEachObject { verse ->
        verse.optJSONArray("references")?.forEachObject { reference ->
            val target = reference.optTrimmedText("displayLabel")
                ?: reference.optTrimmedText("canonicalReference")
                ?: return@forEachObject
            add(
                BibleModuleText(
                    title = "Параллельное место",
                    text = target,
                    href = reference.optTrimmedText("href")?.takeIf { it.startsWith("/bible-reader/") },
                    moduleId = data.optJSONObject("module")?.optString("id"),
                    group = "crossReference",
                    verseFrom = verse.optInt("verse").takeIf { it > 0 },
                ),
            )
        }
    }
}

// Visits at most the first 300 objects of the array.
private fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
    // Entries that are not objects are skipped but still count toward the 300.
    for (index in 0 until minOf(length(), 300)) {
        optJSONObject(index)?.let(action)
    }
}

// Blank values and the literal "null" count as missing.
private fun JSONObject.optTrimmedText(name: String): String? {
    // optString gives "" for a missing key and the text "null" for a JSON null, so both are
    // rejected after trimming.
    val value = optString(name).trim()
    return if (value.isNotBlank() && value != "null") value else null
}

/**
 * The title falls back from the module title, to its abbreviation, to a generic label.
 */
private fun moduleTitle(module: JSONObject?): String =
    module?.let { it.optTrimmedText("title") ?: it.optTrimmedText("abbreviation") } ?: "Материалы модуля"

/**
 * Footnotes of one module verse: `footnotes: [{marker, text, start?, end?}]` on the verse; an entry
 * without text is looked up by marker in the module data's `footnotes` object. At most 50 are read.
 */
internal fun parseBibleFootnotes(verse: JSONObject, data: JSONObject): List<TextFootnote> {
    val result = mutableListOf<TextFootnote>()
    verse.optJSONArray("footnotes")?.forEachObject { item ->
        if (result.size >= 50) return@forEachObject
        // Without a marker or label, the position among kept footnotes is used, so the third kept
        // footnote becomes "3".
        val marker = item.optTrimmedText("marker") ?: item.optTrimmedText("label") ?: (result.size + 1).toString()
        // Missing text is looked up under the marker in the module's footnotes object. If it is
        // found in neither place, the footnote is skipped.
        val text = item.optTrimmedText("text") ?: data.optJSONObject("footnotes")?.optTrimmedText(marker) ?: return@forEachObject
        // A negative or missing start or end becomes null.
        result += TextFootnote(marker, text, item.optInt("start", -1).takeIf { it >= 0 }, item.optInt("end", -1).takeIf { it >= 0 })
    }
    return result
}
