/*
 * Models a passage as a book slug, a chapter and a verse range, and parses site links into it.
 * fromUrl accepts relative links, or http(s) links to two allowed hosts. It reads the numbers from
 * path segments and keeps them within 1 to 200. highlightFromUrl also requires an explicit verse
 * segment. Query helpers read the translation and module parameters, and each parser catches
 * exceptions and returns null.
 */
package ru.dorvolia.android.data.bible.reader

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

data class BibleLocation(
    val slug: String = "",
    val chapter: Int = 1,
    val verse: Int = 1,
    val to: Int = verse,
) {
    /**
     * Example: chapter 3, verse 5 and to 7 give .../3/5-7/; when to equals verse, only /5/ is
     * appended.
     */
    val path: String
        get() = "/bible-reader/$slug/$chapter/$verse" + if (to > verse) "-$to/" else "/"

    companion object {
        fun fromUrl(raw: String): BibleLocation? {
            try {
                val uri = URI(raw)
                // Links with a scheme or host must point to the site itself
                if (uri.isAbsolute || uri.rawAuthority != null) {
                    if (uri.scheme !in setOf("https", "http")) return null
                    val host = uri.host?.lowercase(Locale.ROOT)
                    if (host !in setOf("reader.example", "www.reader.example")) return null
                }
                val parts = (uri.path ?: "").trim(*charArrayOf()).split(*charArrayOf())
                if (parts.size >= 3 && parts[0] == "bible-reader") {
                    // A dash suffix is dropped, so a chapter segment of 3-4 reads as chapter 3.
                    val chapter = parts[2].substringBefore('-').toIntOrNull()
                    val range = (parts.getOrNull(3) ?: "").split(*charArrayOf())
                    // A missing verse segment defaults to verse 1, and a missing end defaults to
                    // the start verse.
                    val verse = range.firstOrNull()?.toIntOrNull() ?: 1
                    val to = range.getOrNull(1)?.toIntOrNull() ?: verse
                    // A range whose end is below its start, or any number above 200, yields null.
                    if (chapter != null && chapter in 1 until 201 && verse in 1 until 201 && verse <= to && to < 201) {
                        return BibleLocation(parts[1], chapter, verse, to)
                    }
                }
            } catch (e: Exception) {
            }
            return null
        }

        fun highlightFromUrl(raw: String): BibleLocation? {
            try {
                val base = fromUrl(raw)
                val path = URI(raw).path
                val segment = (path ?: "").trim(*charArrayOf()).split(*charArrayOf()).getOrNull(3)
                if (base != null && segment != null && Regex("[0-9]+(?:-[0-9]+)?").matches(segment)) {
                    return base
                }
            } catch (e: Exception) {
            }
            return null
        }

        fun editionFromUrl(raw: String): BibleEdition? = try {
            val value = URI(raw).rawQuery
                ?.split(*charArrayOf())
                ?.firstOrNull { it.substringBefore('=') == "translation" }
                ?.substringAfter('=')
                ?.let { URLDecoder.decode(it, "UTF-8") }
            // A missing query or parameter passes null to find, which matches no edition.
            BibleEdition.find(value)
        } catch (e: Exception) {
            null
        }

        fun moduleFromUrl(raw: String): String? = try {
            val value = URI(raw).rawQuery
                ?.split(*charArrayOf())
                ?.firstOrNull { it.substringBefore('=') == "module" }
                ?.substringAfter('=')
            // The module value is returned undecoded, and only when it fully matches the pattern.
            value.takeIf { it?.matches(Regex("")) == true }
        } catch (e: Exception) {
            null
        }
    }
}
