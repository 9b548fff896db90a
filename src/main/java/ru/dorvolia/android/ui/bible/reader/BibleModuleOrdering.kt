/*
 * Sorts module texts by a fixed group order, then by each module's position in its group's
 * selection, and maps the given verses to the non-main texts whose ranges cover them.
 */
package ru.dorvolia.android.ui.bible.reader

import ru.dorvolia.android.data.bible.BibleModuleText

internal fun orderedBibleModuleTexts(
    texts: List<BibleModuleText>,
    selections: Map<String, Set<String>>,
): List<BibleModuleText> {
    val groupRank = listOf("main", "bible", "commentary", "dictionary", "crossReference")
    // Unknown groups and unselected modules rank 99 and sort last; the sort is stable, so ties
    // keep input order.
    return texts.sortedWith(
        compareBy<BibleModuleText> { groupRank.indexOf(it.group).takeIf { index -> index >= 0 } ?: 99 }
            .thenBy { item ->
                selections[item.group].orEmpty().indexOf(item.moduleId).takeIf { index -> index >= 0 } ?: 99
            },
    )
}

internal fun bibleChapterMaterials(
    texts: List<BibleModuleText>,
    chapter: Int,
    verses: List<Int>,
): Map<Int, List<BibleModuleText>> = verses
    .associateWith { verse ->
        texts.filter { text ->
            val first = text.verseFrom ?: return@filter false
            if (text.group == "main") {
                return@filter false
            }
            // A range starting in an earlier chapter begins at verse 1, and one ending in a later
            // chapter is open-ended; for example, chapters 2–4 viewed at chapter 3 cover every
            // verse.
            val startVerse = if ((text.chapterFrom ?: chapter) < chapter) 1 else first
            val endVerse = if ((text.chapterTo ?: chapter) > chapter) Int.MAX_VALUE else text.verseTo ?: first
            verse in startVerse..endVerse
        }
    }
    .filterValues { it.isNotEmpty() }
