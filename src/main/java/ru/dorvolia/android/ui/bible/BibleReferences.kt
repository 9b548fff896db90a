/*
 * Finds Russian Bible references (a book alias, a chapter, and an optional verse or verse range)
 * in text and in bible-reader URLs, and turns them into canonical reference strings. When the
 * object is initialised, the book table is flattened into an alias list sorted longest first. One
 * case-insensitive regex and a URL slug map are both built from that list. find runs the regex
 * over plain text, annotate turns its matches into styled, tagged spans of a Compose
 * AnnotatedString, and fromReaderUrl reads a reference from a link's ref query or its path.
 */
package ru.dorvolia.android.ui.bible

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import java.net.URI
import java.net.URLDecoder

object BibleReferences {

    /**
     * Tag under which annotate stores each reference; the annotation item is the Match.reference
     * string.
     */
    const val TAG = "bible-reference"

    /**
     * start is inclusive and end exclusive, both offsets into the text given to find; reference is
     * the short name followed by chapter and, when present, verse or verse range.
     */
    data class Match(val start: Int, val end: Int, val reference: String)

    /**
     * Each pair holds a short name, which find and fromReaderUrl put at the head of their results,
     * and a pipe-separated list of lowercase aliases for one book.
     */
    private val books: List<Pair<String, String>> = listOf(
        "" to "бытие|быт.|быт|книга бытия",
        "" to "исход|исх.|исх|книга исхода",
        "" to "левит|лев.|лев",
        "" to "числа|числ.|числ|чис.|чис",
        "" to "второзаконие|второз.|второз|втор.|втор",
        "" to "иисус навин|иис. нав.|нав.|нав",
        "" to "судей|суд.|суд",
        "" to "руфь|руф.|руф",
        "" to "1 царств|1 цар.|1 цар|1цар.|1цар",
        "" to "2 царств|2 цар.|2 цар|2цар.|2цар",
        "" to "3 царств|3 цар.|3 цар|3цар.|3цар",
        "" to "4 царств|4 цар.|4 цар|4цар.|4цар",
        "" to "1 паралипоменон|1 паралип.|1 пар.|1 пар|1пар.",
        "" to "2 паралипоменон|2 паралип.|2 пар.|2 пар|2пар.",
        "" to "1 ездры|1 ездр.|ездр.|ездр|езд.|езд",
        "" to "неемия|неем.|неем",
        "" to "есфирь|есф.|есф",
        "" to "иов.|иов",
        "" to "псалтирь|псалмы|псалом|псал.|псал|пс.|пс",
        "" to "притчи|притч.|притч|прит.|прит",
        "" to "екклесиаст|екклес.|екклес|еккл.|еккл",
        "" to "песнь песней|песнь|песн.|песн",
        "" to "исаия|исаи.|исаи|ис.|ис",
        "" to "иеремия|иерем.|иерем|иер.|иер",
        "" to "плач иеремии|плач.|плач",
        "Посл. Иер." to "послание иеремии|посл. иер.|посл. иер",
        "" to "иезекииль|иезек.|иезек|иез.|иез",
        "" to "даниил|дан.|дан",
        "" to "осия|ос.|ос",
        "" to "иоиль|иоил.|иоил",
        "" to "амос|ам.|ам",
        "" to "авдий|авд.|авд",
        "" to "иона|ион.|ион",
        "" to "михей|мих.|мих",
        "" to "наум.|наум",
        "" to "аввакум|аввак.|аввак|авв.|авв",
        "" to "софония|софон.|софон|соф.|соф",
        "" to "аггей|агг.|агг",
        "" to "захария|захар.|захар|зах.|зах",
        "" to "малахия|малах.|малах|мал.|мал",
        "" to "евангелие от матфея|от матфея|матфей|матф.|матф|мф.|мф",
        "" to "евангелие от марка|от марка|марк.|марк|мк.|мк",
        "" to "евангелие от луки|от луки|лук.|лук|лк.|лк",
        "" to "евангелие от иоанна|от иоанна|иоанн|иоан.|иоан|ин.|ин",
        "" to "деяния святых апостолов|деяния апостолов|деяния|деян.|деян",
        "" to "послание к римлянам|к римлянам|римлянам|римл.|римл|рим.|рим",
        "" to "1 коринфянам|1 коринф.|1 кор.|1 кор|1кор.",
        "" to "2 коринфянам|2 коринф.|2 кор.|2 кор|2кор.",
        "" to "к галатам|галатам|галат.|галат|гал.|гал",
        "" to "к ефесянам|ефесянам|ефес.|ефес|еф.|еф",
        "" to "к филиппийцам|филиппийцам|филип.|филип|флп.|флп|фил.",
        "" to "к колоссянам|колоссянам|колос.|колос|кол.|кол",
        "" to "1 фессалоникийцам|1 фессал.|1 фес.|1 фес|1 сол.",
        "" to "2 фессалоникийцам|2 фессал.|2 фес.|2 фес|2 сол.",
        "" to "1 тимофею|1 тимоф.|1 тим.|1 тим|1тим.",
        "" to "2 тимофею|2 тимоф.|2 тим.|2 тим|2тим.",
        "" to "к титу|титу|тит.|тит",
        "" to "к филимону|филимону|филим.|филим|флм.|флм",
        "" to "к евреям|евреям|евр.|евр",
        "" to "послание иакова|иакова|иаков|иак.|иак",
        "" to "1 петра|1 петр.|1 петр|1 пет.|1 пет|1пет.",
        "" to "2 петра|2 петр.|2 петр|2 пет.|2 пет|2пет.",
        "" to "1 иоанна|1 иоан.|1 ин.|1 ин|1ин.",
        "" to "2 иоанна|2 иоан.|2 ин.|2 ин|2ин.",
        "" to "3 иоанна|3 иоан.|3 ин.|3 ин|3ин.",
        "" to "послание иуды|иуды|иуда|иуд.|иуд",
        "" to "откровение иоанна богослова|откровение|откров.|откров|откр.|откр|апок.",
        "" to "товит|тов.|тов",
        "" to "иудифь|иудиф.|иудиф",
        "" to "премудрость соломона|премудрость|премудр.|премудр|прем.|прем",
        "" to "сирах|сир.|сир",
        "" to "варух|вар.|вар",
        "" to "1 маккавейская|1 маккав.|1 макк.|1 мак.|1 мак",
        "" to "2 маккавейская|2 маккав.|2 макк.|2 мак.|2 мак",
        "" to "3 маккавейская|3 маккав.|3 макк.|3 мак.|3 мак",
        "" to "2 ездры|2 ездр.|2 езд.|2 езд",
        "" to "3 ездры|3 ездр.|3 езд.|3 езд"
    )

    // Longest aliases first: the regex is an alternation (first match wins), so a longer
    // alias must be tried before any shorter one that is its prefix.
    private val aliases: List<Pair<String, String>> =
        books.flatMap { (short, names) -> names.split("|").map { it to short } }
            .sortedByDescending { it.first.length }

    // Maps URL path slugs of the aliases to their short book names
    // ("/bible-reader/<slug>/<chapter>").
    private val slugToShort: Map<String, String> = aliases.associate { (alias, short) ->
        alias.lowercase().replace(Regex("[^а-яa-z0-9]+"), "-").trim('-') to short
    }

    /**
     * Group 1 is the alias, group 2 the chapter, group 3 the optional verse after a colon or dot,
     * and group 4 the optional range end after a hyphen or en dash. The lookbehind keeps an alias
     * from matching at the tail of a longer word, and the optional dot or comma plus spaces allow
     * forms like "Ин. 3:16" or "Пс, 22". Each alias is already a single name, so the inner split
     * only escapes it.
     */
    private val candidate = Regex(
        "(?<![\\p{L}])(${aliases.joinToString("|") { (alias, _) -> alias.split("|").joinToString("") { Regex.escape(it) } }})[.,]?\\s*(\\d{1,3})(?:\\s*[:.]\\s*(\\d{1,3})(?:\\s*[-–]\\s*(\\d{1,3}))?)?",
        RegexOption.IGNORE_CASE
    )

    /** Scans plain text for book references via the alias table, at most 64 matches. */
    fun find(text: String): List<Match> {
        // A match needs a digit, so text without one skips the regex entirely; texts over 30,000
        // characters are skipped too.
        if (text.length > 30_000 || text.none { it.isDigit() }) return emptyList()
        // Each replacement swaps one character for one, so offsets found in t stay valid for the
        // original text, which annotate relies on.
        val t = text.replace('\u00A0', ' ').replace('\u202F', ' ')
        return candidate.findAll(t).take(64).mapNotNull { m ->
            val alias = m.groupValues[1]
            // Maps the matched spelling back to its short name by a case-insensitive comparison
            // against the alias list; a match with no equal alias is dropped.
            val short = aliases.firstOrNull { it.first.equals(alias, ignoreCase = true) }?.second
                ?: return@mapNotNull null
            val rest = m.groupValues[2].trim()
            if (rest.isEmpty()) return@mapNotNull null
            // Example: "посл. иер. 2:5-7" gives groups "2", "5" and "7", so verses is "5-7" and
            // the reference is "Посл. Иер. 2:5-7"; "посл. иер. 2" yields "Посл. Иер. 2".
            val verses = listOf(m.groupValues[3], m.groupValues[4]).filter { it.isNotEmpty() }.joinToString("-")
            // m.range.last is inclusive, so one is added to get the exclusive end.
            Match(m.range.first, m.range.last + 1, if (verses.isEmpty()) "$short $rest" else "$short $rest:$verses")
        }.toList()
    }

    /** Bible-reader refs (a valid ?ref= wins; otherwise /bible-reader/<book>/<ch>[/<v>] slug map). */
    fun fromReaderUrl(raw: String): String? {
        return try {
            val uri = URI(raw)
            // Relative URIs pass both checks, so a bare "/bible-reader/..." path is accepted;
            // absolute ones need an http or https scheme and one of the two listed hosts.
            val https = !uri.isAbsolute || uri.scheme in setOf("https", "http")
            val hostOk = !uri.isAbsolute || uri.host?.lowercase() in setOf("books.example", "www.books.example")
            if (!https || !hostOk) return null
            // uri.path is the decoded path, so percent-encoded Cyrillic slugs compare equal to the
            // keys of slugToShort.
            val parts = uri.path.trim('/').split("/").filter { it.isNotBlank() }
            if (parts.firstOrNull() != "bible-reader") return null
            // Only the first ref= parameter is read. If it decodes to 3 to 160 characters, the
            // return inside let exits the whole function with it; otherwise the path is used.
            uri.rawQuery?.split("&")?.firstOrNull { it.startsWith("ref=") }
                ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                ?.takeIf { it.length in 3..160 }
                ?.let { return it }
            // Example: "/bible-reader/посл-иер/2/5" finds slug "посл-иер" and yields "Посл. Иер.
            // 2:5"; segments after the verse are ignored.
            val short = slugToShort[parts.getOrNull(1)?.lowercase()] ?: return null
            val ch = parts.getOrNull(2)?.takeIf { it.matches(Regex("\\d{1,3}")) } ?: return null
            val v = parts.getOrNull(3)
            // A verse segment that is not one to three digits makes the result null rather than
            // falling back to the chapter alone.
            when {
                v == null -> "$short $ch"
                v.matches(Regex("\\d{1,3}")) -> "$short $ch:$v"
                else -> null
            }
        } catch (e: Exception) {
            // URI syntax errors and bad percent escapes in ref surface as exceptions and end here
            // as null.
            null
        }
    }

    /**
     * Annotate unlinked references in [base] with a "bible-reference" string annotation
     * (item = canonical reference). Ranges overlapping footnotes or links other than
     * bible-reader links are skipped.
     */
    fun annotate(base: AnnotatedString, accent: Color): AnnotatedString {
        // getStringAnnotations returns annotations intersecting the range, so a match touching any
        // footnote is dropped. all() is true on an empty list, so unlinked text passes, as does
        // text whose every url annotation contains "/bible-reader".
        val spans = find(base.text).filter { m ->
            base.getStringAnnotations("footnote", m.start, m.end).isEmpty() &&
                base.getStringAnnotations("url", m.start, m.end).all { "/bible-reader" in it.item }
        }
        // Returns the same instance when nothing qualifies, so no copy is built.
        if (spans.isEmpty()) return base
        return buildAnnotatedString {
            // Appending base carries over its existing styles and annotations; the new spans are
            // layered on top using find's offsets, which line up with base.text.
            append(base)
            for (m in spans) {
                addStyle(SpanStyle(color = accent, textDecoration = TextDecoration.Underline), m.start, m.end)
                addStringAnnotation(TAG, m.reference, m.start, m.end)
            }
        }
    }
}
