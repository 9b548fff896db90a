/*
 * Builds the text and links for a calendar widget from one day's calendar. The day is split into a
 * heading, a fasting status line, readings and other linked materials. from picks the status first
 * so the heading search can skip it, then picks the heading so materials can drop the link it
 * already uses. Every link passes through calendarWidgetUrl, which turns anything but an absolute
 * http(s) address with a host, no user info and no explicit port into null. calendarWidgetDate
 * parses strict yyyy-MM-dd text within a year range.
 */
package ru.dorvolia.android.widget.calendar

import java.net.URI
import java.time.LocalDate
import ru.dorvolia.android.data.home.CalendarEntry
import ru.dorvolia.android.data.home.HomeCalendar
import ru.dorvolia.android.ui.home.calendarSections

data class CalendarWidgetContent(
    val title: String,
    val titleUrl: String?,
    val status: String?,
    val readings: List<CalendarWidgetItem>,
    val materials: List<CalendarWidgetItem>
) {
    companion object {
        fun from(day: HomeCalendar): CalendarWidgetContent {
            val sections = calendarSections(day)
            // A missing section gives an empty list, so heading then falls back to the first saint
            // and the title to the day title.
            val daySection = sections.firstOrNull { it.title == "День" }?.entries.orEmpty()
            // The fasting entry of the day is shown as the status line
            val status = daySection.firstOrNull { entry ->
                entry.title.lowercase().contains(fastingPattern)
            }
            val feast = sections.firstOrNull { it.title == "Святые" }?.entries?.firstOrNull()
            // Prefer a linked day entry, then one that is not a tone/week note, then the first saint
            val heading =
                daySection.firstOrNull { it != status && it.webUrl != null }
                    ?: daySection.firstOrNull {
                        it != status &&
                            !it.title.contains("глас", ignoreCase = true) &&
                            !it.title.contains("седмиц", ignoreCase = true)
                    }
                    ?: feast
            val readings = sections
                .filter { it.title == "Чтения" }
                .flatMap { section ->
                    section.entries.flatMap { entry ->
                        if (entry.links.isEmpty()) {
                            listOf(item(entry))
                        } else {
                            // Each link becomes its own reading, titled with the entry text before
                            // the first " · " plus the link title; for example, entry "A · B" with
                            // link "C" gives "A · C".
                            entry.links.map {
                                CalendarWidgetItem(
                                    "${entry.title.substringBefore(" · ")} · ${it.title}",
                                    calendarWidgetUrl(it.webUrl)
                                )
                            }
                        }
                    }
                }
                .distinctBy { it.url ?: it.title }
            val materials = sections
                .filter { it.title != "Чтения" }
                .flatMap { section ->
                    section.entries.flatMap { entry ->
                        entry.links.map { item(it) } + listOfNotNull(item(entry).takeIf { it.url != null })
                    }
                }
                .filter {
                    it.url != null &&
                        it.url != calendarWidgetUrl(heading?.webUrl ?: heading?.links?.firstOrNull()?.webUrl)
                }
                .distinctBy { it.url }
            return CalendarWidgetContent(
                heading?.title ?: day.title ?: "Календарь дня",
                calendarWidgetUrl(heading?.webUrl ?: heading?.links?.firstOrNull()?.webUrl),
                status?.title,
                readings,
                materials
            )
        }

        private fun item(entry: CalendarEntry) =
            CalendarWidgetItem(entry.title, calendarWidgetUrl(entry.webUrl))

        /**
         * Letter lookarounds make this match only a whole word, so longer words that contain it do
         * not count.
         */
        private val fastingPattern =
            Regex("(?<![\\p{L}])пост(?:а|ом|у|ов|ный|ная|ное)?(?![\\p{L}])")
    }
}

fun calendarWidgetUrl(raw: String?): String? {
    if (raw == null) return null
    try {
        // Blank text, text over 2,048 characters and protocol-relative "//host" forms are rejected
        // before parsing.
        val text = raw.trim().takeIf { it.isNotEmpty() && it.length <= 2_048 && !it.startsWith("//") }
            ?: return null
        // Site-relative paths are resolved against the site root
        val absolute = if (text.startsWith('/')) "https://calendar-site.example$text" else text
        return URI(absolute).normalize().takeIf {
            it.scheme in setOf("http", "https") && !it.host.isNullOrBlank() &&
                it.rawUserInfo == null && it.port == -1
        }?.toString()
    } catch (e: Exception) {
    }
    return null
}

fun calendarWidgetDate(raw: String?): LocalDate? = runCatching {
    // The regex fixes the shape, LocalDate.parse throws on impossible days such as 2023-02-30 and
    // runCatching turns that into null, and years outside 1900..2100 also give null.
    raw?.takeIf { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }?.let(LocalDate::parse)
        ?.takeIf { it.year in 1900..2100 }
}.getOrNull()
