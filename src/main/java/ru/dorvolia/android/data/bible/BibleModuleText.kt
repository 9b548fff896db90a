/*
 * Carries titled text with footnotes and an optional href; module id, group and the chapter and
 * verse range fields all default to null.
 */
package ru.dorvolia.android.data.bible

import ru.dorvolia.android.data.content.TextFootnote

data class BibleModuleText(
    val title: String,
    val text: String,
    val href: String? = null,
    val footnotes: List<TextFootnote> = emptyList(),
    val moduleId: String? = null,
    val group: String? = null,
    val verseFrom: Int? = null,
    val verseTo: Int? = null,
    val chapterFrom: Int? = null,
    val chapterTo: Int? = null,
)
