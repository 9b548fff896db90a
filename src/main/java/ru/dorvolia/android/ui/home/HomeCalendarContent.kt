/*
 * Renders one home-calendar section as a Compose column: a header with icon and title (left out in
 * home mode), then one block per entry, then an optional expand/collapse button.
 * CalendarSectionContent works out from preview, prominent and the saved expanded flag how many
 * entries and links to show. It picks per-section layout by matching section.title against fixed
 * literals. Entries of the "День" section that have no URL and no links become status rows via
 * CalendarDayStatus, and every other entry becomes a card built from CalendarPersonPortrait
 * (people sections only) and CalendarEntryTitle. Clickable titles pass their trimmed URL to
 * onOpen, and the toggle button also records a telemetry event.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.analytics.AppTelemetry
import ru.dorvolia.android.data.home.CalendarEntry
import ru.dorvolia.android.data.home.HomeCalendarSection
import ru.dorvolia.android.ui.components.ExpandableDescription
import ru.dorvolia.android.ui.components.ForeignAgentBadge
import ru.dorvolia.android.ui.components.foreignAgentMarked
import ru.dorvolia.android.ui.navigation.SiteLinkText
import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Lays out a whole section. preview limits it to a collapsed subset until the user expands it,
 * prominent switches to the larger card styling, and home (preview and prominent together) drops
 * the header, card clipping, borders and minimum height. onOpen receives the URL of whichever
 * entry or link title is tapped.
 */
@Composable
fun CalendarSectionContent(
    section: HomeCalendarSection,
    preview: Boolean = false,
    prominent: Boolean = false,
    onOpen: (String) -> Unit,
) {
    // Keyed by section, so a section that is not equal to the previous one starts collapsed again.
    // rememberSaveable keeps the flag across configuration changes.
    var expanded by rememberSaveable(section) { mutableStateOf(false) }
    // Outside preview everything is always shown; a preview shows everything only after expanding.
    val showAll = !preview || expanded
    // True only for a collapsed preview, which is the one case that reserves a minimum height.
    val contentExpansion = preview && !expanded
    val isReading = section.title == "Чтения"
    // People sections are detected by substring, so any title containing either fragment gets
    // portraits, the life-summary prefix split and the first-link rule below.
    val isPeopleSection = section.title.contains("деятел") || section.title.contains("Автор")
    val home = preview && prominent

    // Entries a collapsed preview keeps. For example, with 5 entries a "День" section shows 3, a
    // reading section shows 2 and any other section shows 1.
    val collapsedCount = when {
        section.title == "День" -> 3
        isReading -> 2
        else -> 1
    }
    val entries = section.entries
    val visibleEntries = if (showAll) entries else entries.take(collapsedCount)
    // Collapsed non-reading sections hide links (people sections keep only the first), so links
    // count as hidden content there. Reading sections show all links even when collapsed, so only
    // extra entries matter for them. Example: a plain section with 1 entry that has 2 links gives
    // 1 > 1 false, but links exist, so the result is true.
    val hasAdditionalContent = entries.size > collapsedCount ||
        (!isReading && entries.any { it.links.isNotEmpty() })
    // Keeps the toggle visible while expanded, so the user can always collapse again.
    val hasCollapsibleContent = hasAdditionalContent || expanded
    // Collapsed previews reserve a minimum height scaled with the user's font size.
    val minHeight = if (contentExpansion && !home) {
        // Worked number: prominent at fontScale 1.3 gives 360 × 1.3 = 468dp. A fontScale of 2.0 is
        // capped at 1.5, giving 540dp, and scales below 1 use 1.
        val base = if (prominent) 360.dp else 260.dp
        base * LocalDensity.current.fontScale.coerceIn(1f, 1.5f)
    } else 0.dp
    // Home mode adds only padding. Prominent wraps the column in a rounded surface card, with
    // tighter padding in previews.
    val columnModifier = when {
        home -> Modifier.padding(horizontal = 15.dp, vertical = 4.dp)
        prominent -> Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(DorvoliaColors.surface)
            .padding(if (preview) 14.dp else 18.dp)
        else -> Modifier.padding(horizontal = 18.dp, vertical = 6.dp)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .then(columnModifier),
        verticalArrangement = Arrangement.spacedBy(if (prominent && !preview) 16.dp else 10.dp),
    ) {
        // Home mode has no section header at all.
        if (!home) Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Prominent puts the icon in a tinted rounded box and shows the title as is. The plain
            // style uses a small muted icon and an uppercase title with letter spacing.
            if (prominent) Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(CalendarCardColors.soft),
                Alignment.Center,
            ) {
                Icon(
                    calendarSectionIcon(section.title),
                    null,
                    Modifier.size(21.dp),
                    CalendarCardColors.accent,
                )
            } else Icon(
                calendarSectionIcon(section.title),
                null,
                Modifier.size(18.dp),
                DorvoliaColors.muted,
            )
            Text(
                if (prominent) section.title else section.title.uppercase(),
                color = if (prominent) CalendarCardColors.accent else DorvoliaColors.muted,
                fontSize = if (prominent) 18.sp else 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = if (prominent) dorvoliaSerif else null,
                letterSpacing = if (prominent) 0.sp else 1.sp,
                lineHeight = if (prominent) 24.sp else 14.sp,
            )
        }
        // key ties any state remembered inside an entry's content to its title and URL, so it
        // follows the entry when the list changes instead of following its position.
        visibleEntries.forEachIndexed { index, entry ->
            key(entry.title, entry.webUrl) {
                // Home cards have no clip or border, so dividers are what separate consecutive
                // entries.
                if (home && index > 0) {
                    HorizontalDivider(color = DorvoliaColors.border)
                }
                // A day entry with nothing to open is drawn as a status row instead of a card.
                if (section.title == "День" && entry.webUrl == null && entry.links.isEmpty()) {
                    CalendarDayStatus(entry, prominent, home)
                } else {
                    val cardShape = RoundedCornerShape(18.dp)
                    // Background choice: home uses plain surface with no clip. Prominent cards,
                    // and ordinary cards outside people and reading sections, use softSurface.
                    // Non-prominent people and reading cards use surface plus a 1dp border in the
                    // same 18dp shape.
                    val cardModifier = Modifier
                        .fillMaxWidth()
                        .then(if (home) Modifier else Modifier.clip(cardShape))
                        .background(
                            if (home) DorvoliaColors.surface
                            else if (prominent || (!isPeopleSection && !isReading)) {
                                DorvoliaColors.softSurface
                            } else DorvoliaColors.surface,
                        )
                        .then(
                            if (!prominent && (isPeopleSection || isReading)) {
                                Modifier.border(1.dp, DorvoliaColors.border, cardShape)
                            } else Modifier,
                        )
                    // Padding is applied after background and border, so it falls inside the card.
                    Column(
                        modifier = cardModifier.padding(
                            if (home) 0.dp else if (prominent) 16.dp else 12.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(if (home || !prominent) 6.dp else 10.dp),
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (isPeopleSection) {
                                CalendarPersonPortrait(entry, prominent, home)
                            }
                            // truncate = !showAll caps the title at two lines while collapsed;
                            // CalendarEntryTitle applies it only to clickable titles.
                            CalendarEntryTitle(
                                entry = entry,
                                compact = isReading,
                                modifier = Modifier.weight(1f),
                                truncate = !showAll,
                                prominent = prominent,
                                home = home,
                                onOpen = onOpen,
                            )
                        }
                        // Blank descriptions are treated as absent.
                        val lifeSummary = entry.description?.takeIf(String::isNotBlank)
                        if (lifeSummary != null) {
                            // In people sections the text before the first blank line becomes a
                            // short muted line when it starts with either literal label. For
                            // "Родился: …\n\nrest", the prefix is "Родился: …" and "rest" goes to
                            // the expandable block. With no "\n\n", substringBefore returns the
                            // whole text, so everything becomes the prefix and remaining ends up
                            // blank.
                            val summaryPrefix = lifeSummary.substringBefore("\n\n")
                                .takeIf {
                                    isPeopleSection && (
                                        it.startsWith("Родился:") || it.startsWith("Память:")
                                        )
                                }
                            if (summaryPrefix != null) {
                                Text(
                                    summaryPrefix,
                                    color = DorvoliaColors.muted,
                                    fontSize = if (home) 12.sp else if (prominent) 13.sp else 10.sp,
                                    fontFamily = if (home) dorvoliaSans else null,
                                    lineHeight = if (home) 18.sp else if (prominent) 19.sp else 15.sp,
                                )
                            }

                            val remaining = if (summaryPrefix != null) {
                                // trim drops the blank-line separator left after removing the
                                // prefix.
                                lifeSummary.removePrefix(summaryPrefix).trim()
                            } else lifeSummary
                            // Skipped when the prefix consumed the whole description.
                            if (remaining.isNotBlank()) {
                                ExpandableDescription(
                                    text = remaining,
                                    collapsedLines = 3,
                                    style = TextStyle(
                                        color = DorvoliaColors.muted,
                                        fontSize = if (home) 14.sp else if (prominent) 15.sp else 12.sp,
                                        fontFamily = if (home) dorvoliaSans else null,
                                        lineHeight = if (home) 20.sp else if (prominent) 23.sp else 18.sp,
                                    ),
                                    expandLabel = "Читать далее",
                                )
                            }
                        }
                        // Full or expanded sections and reading sections show all links. Collapsed
                        // people sections show only the first, and other collapsed sections show
                        // none.
                        val entryLinks = if (showAll || isReading) {
                            entry.links
                        } else if (isPeopleSection) {
                            entry.links.take(1)
                        } else emptyList()
                        entryLinks.forEachIndexed { linkIndex, link ->
                            if (prominent && (linkIndex > 0 || entry.title != link.title)) {
                                HorizontalDivider(color = DorvoliaColors.border)
                            }
                            CalendarEntryTitle(
                                link,
                                compact = true,
                                prominent = prominent,
                                home = home,
                                onOpen = onOpen,
                            )
                        }
                    }
                }
            }
        }
        // Only previews get the toggle. The event carries the new state and the total entry count,
        // not the visible count.
        if (preview && hasCollapsibleContent) TextButton(
            onClick = {
                expanded = !expanded
                AppTelemetry.track(
                    AnalyticsEvent.CALENDAR_CHANGE,
                    AnalyticsProperties(
                        action = if (expanded) AnalyticsAction.EXPAND else AnalyticsAction.COLLAPSE,
                        count = section.entries.size,
                    ),
                )
            },
            modifier = Modifier.heightIn(min = 48.dp),
            contentPadding = PaddingValues(0.dp),
        ) {
            // Example: 5 entries with collapsedCount 1 reads "Все записи · 5". When only links are
            // hidden, the generic last label is used.
            Text(
                if (expanded) "Свернуть раздел"
                else if (entries.size > collapsedCount) "Все записи · ${entries.size}"
                else "Подробнее",
                color = if (home) DorvoliaColors.ink else DorvoliaColors.article,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = if (home) dorvoliaSans else null,
            )
        }
    }
}

/**
 * Draws a circle with the entry's initials. When imageUrl is non-blank, an AsyncImage is stacked
 * above the initials in the same Box, so the initials show until the image draws over them.
 */
@Composable
private fun CalendarPersonPortrait(
    entry: CalendarEntry,
    prominent: Boolean,
    home: Boolean = false,
) {
    // Takes the first letter of up to two non-blank space-separated words, so "Ivan Petrov
    // Sidorov" gives "IP" and an empty title gives "". Filtering blanks keeps first() from
    // throwing on the empty pieces that double spaces produce.
    val initials = entry.title.split(' ').filter(String::isNotBlank).take(2)
        .joinToString("") { word -> word.first().uppercase() }
    Box(
        Modifier
            .size(if (home) 44.dp else if (prominent) 56.dp else 42.dp)
            .clip(CircleShape)
            .background(if (home) DorvoliaColors.softSurface else if (prominent) DorvoliaColors.surface else DorvoliaColors.videoSurface),
        Alignment.Center,
    ) {
        Text(
            initials,
            color = if (prominent) DorvoliaColors.ink else DorvoliaColors.article,
            fontSize = if (home) 14.sp else if (prominent) 19.sp else 15.sp,
            fontWeight = if (home) FontWeight.Bold else FontWeight.Normal,
            fontFamily = if (home) dorvoliaSans else dorvoliaSerif,
        )
        entry.imageUrl?.takeIf(String::isNotBlank)?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Shows a day status row whose icon and tint come from substrings of the lowercased title. In
 * prominent mode the section accent colours replace the tint, and in home mode everything is
 * flattened to muted plain styling.
 */
@Composable
private fun CalendarDayStatus(
    entry: CalendarEntry,
    prominent: Boolean,
    home: Boolean = false,
) {
    val title = entry.title.lowercase()
    // Order matters: "поста нет" contains "пост", so it must be checked first to get the
    // Restaurant icon rather than Spa.
    val (icon, tint) = when {
        title.contains("поста нет") -> Icons.Default.Restaurant to DorvoliaColors.fund
        // The colour literal switches with dark mode.
        title.contains("пост") -> Icons.Default.Spa to Color(if (DorvoliaColors.darkMode) 0xFFC3ADE1 else 0xFF72558D)
        title.contains("глас") -> Icons.Default.MusicNote to DorvoliaColors.article
        else -> Icons.Default.WbSunny to DorvoliaColors.muted
    }
    // Only the plain style uses the per-status tint as a 10% alpha background.
    val statusModifier = Modifier
        .fillMaxWidth()
        .then(if (home) Modifier else Modifier.clip(RoundedCornerShape(16.dp)))
        .background(
            if (home) DorvoliaColors.surface
            else if (prominent) CalendarCardColors.soft else tint.copy(alpha = 0.10f),
        )
        .padding(if (home) 4.dp else if (prominent) 16.dp else 12.dp)
    Row(
        modifier = statusModifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icon,
            null,
            Modifier.size(if (home) 20.dp else if (prominent) 24.dp else 21.dp),
            if (home) DorvoliaColors.muted else if (prominent) CalendarCardColors.accent else tint,
        )
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                entry.title,
                color = if (prominent) CalendarCardColors.accent else DorvoliaColors.ink,
                fontSize = if (home) 15.sp else if (prominent) 17.sp else 13.sp,
                fontWeight = if (home) FontWeight.SemiBold else FontWeight.Medium,
                fontFamily = if (home) dorvoliaSans else dorvoliaSerif,
                lineHeight = if (home) 21.sp else if (prominent) 25.sp else 19.sp,
            )
            ForeignAgentBadge(entry.foreignAgentNotice)
            // The description goes through SiteLinkText and is omitted when blank.
            entry.description?.takeIf(String::isNotBlank)?.let { description ->
                SiteLinkText(
                    description,
                    style = TextStyle(
                        color = DorvoliaColors.muted,
                        fontSize = if (home) 14.sp else if (prominent) 15.sp else 11.sp,
                        fontFamily = if (home) dorvoliaSans else null,
                        lineHeight = if (home) 20.sp else if (prominent) 23.sp else 16.sp,
                    ),
                )
            }
        }
    }
}

/**
 * Shows a title as plain SiteLinkText when there is no usable URL; otherwise it shows a full-width
 * clickable row with a chevron that calls onOpen with the trimmed URL. compact, prominent and home
 * together select the size, weight and font.
 */
@Composable
private fun CalendarEntryTitle(
    entry: CalendarEntry,
    compact: Boolean,
    modifier: Modifier = Modifier,
    truncate: Boolean = false,
    prominent: Boolean = false,
    home: Boolean = false,
    onOpen: (String) -> Unit,
) {
    // A whitespace-only URL counts as missing, so that title is not clickable.
    val webUrl = entry.webUrl?.trim()?.takeIf { it.isNotEmpty() }
    val textStyle = TextStyle(
        color = if (webUrl != null && !prominent) DorvoliaColors.article else DorvoliaColors.ink,
        fontSize = if (home) if (compact) 14.sp else 16.sp else when {
            !prominent -> if (compact) 12.sp else 17.sp
            !compact -> 20.sp
            else -> 16.sp
        },
        fontWeight = if (home && !compact) FontWeight.Bold else if (webUrl != null) FontWeight.Medium else FontWeight.Normal,
        fontFamily = if (home) dorvoliaSans else if (compact) null else dorvoliaSerif,
        lineHeight = if (home) if (compact) 20.sp else 23.sp else when {
            prominent -> if (compact) 24.sp else 29.sp
            compact -> 18.sp
            else -> 24.sp
        },
    )
    // The marked title is displayed in both branches, while the click label uses the raw title.
    val titleText = foreignAgentMarked(entry.title, entry.foreignAgentNotice)
    if (webUrl == null) {
        SiteLinkText(
            titleText,
            modifier = modifier,
            style = textStyle,
        )
        return
    }
    // clickable comes before heightIn and padding, so the whole 48dp-minimum row, padding
    // included, responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = "Перейти: ${entry.title}",
            ) { onOpen(webUrl) }
            .heightIn(min = 48.dp)
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SiteLinkText(
            titleText,
            modifier = Modifier.weight(1f),
            style = textStyle,
            maxLines = if (truncate) 2 else Int.MAX_VALUE,
            overflow = TextOverflow.Ellipsis,
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            null,
            Modifier.size(18.dp),
            DorvoliaColors.muted,
        )
    }
}
