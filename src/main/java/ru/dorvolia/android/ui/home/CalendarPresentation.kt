/*
 * Prepares home-calendar data for display. distinctCalendarSections removes repeated entries and
 * links across calendar sections, and oldStyleDateLabel renders a date as day, month name and year
 * in the Julian calendar. The deduplication first collects the normalized entry titles of the
 * first section whose title matches a fixed string. It then walks every section and compares items
 * through the two private key helpers. It returns copied sections and never changes the input.
 */
package ru.dorvolia.android.ui.home

import java.time.LocalDate
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale

import ru.dorvolia.android.data.home.CalendarEntry
import ru.dorvolia.android.data.home.HomeCalendarSection

/**
 * Trims the text, applies the regex replacement and lowercases with Locale.ROOT, so comparisons
 * ignore case and surrounding whitespace whatever the device locale.
 */
private fun normalizedTitle(value: String) = value.trim().replace(Regex(""), " ").lowercase(Locale.ROOT)

/**
 * Two entries count as duplicates when their normalized titles and trimmed web URLs match, and a
 * null URL counts as empty.
 */
private fun CalendarEntry.key() = "${normalizedTitle(title)}:${webUrl.orEmpty().trimEnd(*charArrayOf())}"

// Drops repeated entries and links; titles from the special section are not repeated in the other sections.
fun distinctCalendarSections(sections: List<HomeCalendarSection>): List<HomeCalendarSection> {
    // Titles in the matched section are later filtered out of every other section; with no match
    // the set is empty and that filter removes nothing.
    val westernTitles = sections.firstOrNull { it.title == "" }
        ?.entries
        ?.map { normalizedTitle(it.title) }
        ?.toSet()
        .orEmpty()
    return sections.mapNotNull { section ->
        val usedSources = mutableSetOf<String>()
        // Both sets are created per section, so a link is dropped when an earlier entry in the
        // same section already used it, but sections never share them.
        val usedWesternTitles = mutableSetOf<String>()
        val scopedEntries = section.entries
            .distinctBy { it.key() }
            .filter { section.title == "" || normalizedTitle(it.title) !in westernTitles }
            .mapNotNull { entry ->
                val isWestern = section.title == ""
                // In the matched section a link's source is its trimmed URL, or its normalized
                // title when the URL is null, and its title must also be new. Elsewhere a link
                // must differ from its own entry in URL or title, and its title-plus-URL key must
                // be new. Because && short-circuits, a rejected link adds nothing to the sets.
                val links = entry.links
                    .filter { link ->
                        val source = if (isWestern) {
                            link.webUrl?.trimEnd(*charArrayOf()) ?: normalizedTitle(link.title)
                        } else {
                            "${normalizedTitle(link.title)}:${link.webUrl.orEmpty().trimEnd(*charArrayOf())}"
                        }
                        (isWestern || link.webUrl != entry.webUrl || normalizedTitle(entry.title) != normalizedTitle(link.title)) &&
                            usedSources.add(source) &&
                            (!isWestern || usedWesternTitles.add(normalizedTitle(link.title)))
                    }
                when {
                    // A matched-section entry whose links were all filtered away is dropped, while
                    // one that had no links falls to the else branch and is kept.
                    isWestern && entry.links.isNotEmpty() && links.isEmpty() -> null
                    isWestern && links.isNotEmpty() -> entry.copy(
                        title = entry.title.substringBefore(""),
                        webUrl = null,
                        links = links,
                    )
                    else -> entry.copy(links = links)
                }
            }
            .ifEmpty { null } ?: return@mapNotNull null
        // Reached only when entries remain; an emptied section returned null above and is left out
        // of the result.
        section.copy(entries = scopedEntries)
    }
}

// Converts the date to the Julian calendar (old style).
fun oldStyleDateLabel(date: LocalDate): String {
    // Integer arithmetic over 1461-day four-year cycles and 153-day five-month blocks counted from
    // March; for 2024-01-14 it gives a = 2492406, b = 6823, c = 306, m = 10, so day 1, month 1,
    // year 2024.
    val julianA = date.toEpochDay() + 2_472_670L
    val julianB = (4 * julianA + 3) / 1_461L
    val julianC = julianA - (1_461L * julianB / 4L)
    val julianM = (5 * julianC + 2) / 153L
    val day = julianC - ((153L * julianM + 2L) / 5L) + 1L
    val monthNumber = julianM + 3L - 12L * (julianM / 10L)
    val year = julianB - 4_800L + julianM / 10L
    return "$day ${Month.of(monthNumber.toInt()).getDisplayName(TextStyle.FULL, Locale.forLanguageTag(""))} $year"
}
