package ru.dorvolia.android.data.bible

import org.json.JSONArray
import org.json.JSONObject

internal fun parseModuleChoices(root: JSONObject): List<BibleModuleChoice> {
    val result = mutableListOf<BibleModuleChoice>()
    val choices = root.optJSONObject("choices") ?: return result
    // Results follow this type order and then array order. Other keys in choices are ignored.
    listOf("bible", "commentary", "dictionary", "crossReference", "readingPlan").forEach { type ->
        val array = choices.optJSONArray(type) ?: return@forEach
        // At most 100 items are read per type.
        for (index in 0 until minOf(array.length(), 100)) {
            val item = array.optJSONObject(index) ?: continue
            val userModuleId = item.optString("userModuleId")
            val title = item.optString("title").trim()
            // userModuleId must be 1 to 20 digits with no leading zero, and a blank title or the
            // literal "null" skips the item.
            if (!Regex("[1-9][0-9]{0,19}").matches(userModuleId) || title.isBlank() || title == "null") continue
            // Missing or non-numeric days read as 0 and are dropped, along with negatives.
            // Duplicates stay. For example, [3, 0, 1, 3] gives [1, 3, 3].
            val days = item.optJSONArray("readingPlanDays")?.let { values ->
                (0 until minOf(values.length(), 10000)).map(values::optInt).filter { it > 0 }.sorted()
            }.orEmpty()
            val books = item.optJSONArray("books")?.let { values ->
                (0 until minOf(values.length(), 100)).mapNotNull { position ->
                    val book = values.optJSONObject(position) ?: return@mapNotNull null
                    val slug = book.optString("readerSlug")
                    val chapterCount = book.optInt("chapterCount")
                    val number = book.optInt("bookNumber")
                    // A book is dropped unless it has a slug and chapterCount is 1..200 and
                    // bookNumber is 1..9999.
                    if (slug.isBlank() || slug == "null" || chapterCount !in 1..200 || number !in 1..9999) return@mapNotNull null
                    BibleModuleBook(
                        readerSlug = slug,
                        title = book.optString("title"),
                        shortTitle = book.optString("shortTitle"),
                        number = number,
                        order = book.optDouble("readerBookOrder"),
                        chapterCount = chapterCount,
                    )
                }.sortedBy(BibleModuleBook::order)
            }.orEmpty()
            result +=
                BibleModuleChoice(
                    userModuleId = userModuleId,
                    title = title,
                    moduleType = type,
                    readingPlanDays = days,
                    readerBooks = books,
                    readingPlanDayCount = item.optInt("readingPlanDayCount").coerceIn(0, 100_000),
                    readingPlanMinDay = item.optInt("readingPlanMinDay", 1).coerceIn(1, 100_000),
                    readingPlanMaxDay = item.optInt("readingPlanMaxDay", 365).coerceIn(1, 100_000),
                    isDefault = item.optBoolean("isDefault"),
                )
        }
    }
    return result
}

internal fun parseModulePassage(root: JSONObject): List<BibleModuleText> {
    val result = mutableListOf<BibleModuleText>()
    // Output follows this fixed section order, whatever the order in the JSON.
    listOf("bible", "bibleMaterials", "commentaries", "dictionary", "crossReferences").forEach { key ->
        val section = root.optJSONObject(key) ?: return@forEach
        // An error in a section replaces all of its data with one placeholder entry.
        section.optTrimmedText("error")?.let {
            result += BibleModuleText("Материал недоступен", it)
            return@forEach
        }
        val data = section.optJSONObject("data") ?: return@forEach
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
                            source = moduleTitle(item.optJSONObject("module")),
                            text = text,
                            sourceModuleId = item.optJSONObject("module")?.optString("id"),
                            kind = "commentary",
                            verseFrom = item.optInt("verseFrom").takeIf { it > 0 },
                            verseTo = item.optInt("verseTo").takeIf { it > 0 },
                            chapterFrom = item.optInt("chapterFrom").takeIf { it > 0 },
                            chapterTo = item.optInt("chapterTo").takeIf { it > 0 },
                        )
                    }
                }
            "dictionary" -> {
                // Entries and search results are both added, and no duplicates are removed.
                data.optJSONArray("entries")?.forEachObject { result.addDictionaryEntry(it) }
                data.optJSONObject("search")?.optJSONArray("results")?.forEachObject { result.addDictionaryEntry(it) }
            }
            "crossReferences" -> {
                // Without a non-empty modules array, data itself is read as a single module.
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

private fun MutableList<BibleModuleText>.addVerses(data: JSONObject, source: String, kind: String) {
    data.optJSONArray("verses")?.forEachObject { verse ->
        val text = verse.optTrimmedText("text") ?: return@forEachObject
        add(
            BibleModuleText(
                source = "$source · ${verse.optInt("verse")}",
                text = text,
                footnotes = parseBibleFootnotes(verse, data),
                sourceModuleId = data.optJSONObject("module")?.optString("id"),
                kind = kind,
                verseFrom = verse.optInt("verse").takeIf { it > 0 },
            ),
        )
    }
}

private fun MutableList<BibleModuleText>.addDictionaryEntry(item: JSONObject) {
    // The plain definition is preferred. An item with neither definition adds nothing.
    val text = item.optTrimmedText("definitionPlain") ?: item.optTrimmedText("shortDefinition") ?: return
    add(
        BibleModuleText(
            source = item.optTrimmedText("topic") ?: moduleTitle(item.optJSONObject("module")),
            text = text,
            sourceModuleId = item.optJSONObject("module")?.optString("id"),
            kind = "dictionary",
            verseFrom = item.optInt("verse").takeIf { it > 0 },
        ),
    )
}

private fun MutableList<BibleModuleText>.addReferences(data: JSONObject) {
    data.optJSONArray("verses")?.forEachObject { verse ->
        verse.optJSONArray("references")?.forEachObject { reference ->
            val target = reference.optTrimmedText("displayLabel")
                ?: reference.optTrimmedText("canonicalReference")
                ?: return@forEachObject
            add(
                BibleModuleText(
                    source = "Параллельное место",
                    text = target,
                    targetHref = reference.optTrimmedText("href")?.takeIf { it.startsWith("/bible-reader/") },
                    sourceModuleId = data.optJSONObject("module")?.optString("id"),
                    kind = "crossReference",
                    verseFrom = verse.optInt("verse").takeIf { it > 0 },
                ),
            )
        }
    }
}

// Visits at most the first 300 objects of the array.
private fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
    for (index in 0 until minOf(length(), 300)) {
        optJSONObject(index)?.let(action)
    }
}

// Blank values and the literal "null" count as missing.
private fun JSONObject.optTrimmedText(name: String): String? {
    val value = optString(name).trim()
    return if (value.isNotBlank() && value != "null") value else null
}

/**
 * The title is preferred, then the abbreviation, then a generic label.
 */
private fun moduleTitle(module: JSONObject?): String =
    module?.let { it.optTrimmedText("title") ?: it.optTrimmedText("abbreviation") } ?: "Материалы модуля"
