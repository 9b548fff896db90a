package ru.dorvolia.android.ui.bible.reader

import org.json.JSONArray
import org.json.JSONObject
import ru.dorvolia.android.data.bible.BibleModuleChoice

internal fun readSelections(root: JSONObject): Map<String, Set<String>> {
    val selection = root.optJSONObject("selection") ?: return emptyMap()
    return buildMap {
        for (group in listOf("bible", "commentary", "dictionary", "crossReference", "readingPlan")) {
            val array = selection.optJSONArray(group) ?: continue
            put(group, buildList {
                for (index in 0 until minOf(array.length(), 8)) {
                    // Only positive decimal ids without a leading zero, up to 20 digits, are kept;
                    // anything else is silently dropped.
                    val value = array.optString(index).takeIf { it.matches(Regex("[1-9][0-9]{0,19}")) }
                    if (value != null) add(value)
                }
            }.toCollection(linkedSetOf()))
        }
    }
}

internal fun readKnownBibleModules(root: JSONObject): Set<String>? {
    // Returns null rather than an empty set when "known" is absent, so callers fall back to
    // judging newness by group.
    val array = root.optJSONArray("known") ?: return null
    return buildList {
        for (index in 0 until minOf(array.length(), 512)) {
            val value = array.optString(index)
            if (value.length <= 48) add(value)
        }
    }.toSet()
}

/**
 * Default markers come first, so if the 512 cap applies, plain keys are cut before markers.
 */
internal fun knownBibleModuleKeys(choices: List<BibleModuleChoice>): List<String> =
    (choices.filter(BibleModuleChoice::isDefault).map { "default:${it.group}:${it.id}" } +
        choices.map { "${it.group}:${it.id}" })
        .distinct()
        .take(512)

internal fun selectNewBibleModules(
    choices: List<BibleModuleChoice>,
    previous: Map<String, Set<String>>,
    known: Set<String>?
): Map<String, Set<String>> {
    val groups = choices.filterNot { it.group == "readingPlan" }
        .groupBy(BibleModuleChoice::group)
    return groups.mapValues { (group, groupChoices) ->
        val currentIds = groupChoices.map(BibleModuleChoice::id).toSet()
        val newIds = groupChoices
            .filterNot { choice ->
                val stableKey = "${choice.group}:${choice.id}"
                // A default module not yet recorded as a known default always counts as new
                if (choice.isDefault && "default:$stableKey" !in known.orEmpty()) false
                else if (known != null) stableKey in known
                else group in previous
            }
            .sortedByDescending(BibleModuleChoice::isDefault)
            .map(BibleModuleChoice::id)
        // Example: previous {1,2}, offered 1 and new 3 gives {3,1}; stale 2 is dropped.
        val retained = previous[group].orEmpty().filter(currentIds::contains)
        (newIds + retained).distinct().take(8).toCollection(linkedSetOf())
    }
}
