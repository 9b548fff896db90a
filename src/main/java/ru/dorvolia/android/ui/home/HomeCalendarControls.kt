/*
 * Chooses icons for calendar sections from their titles and draws a horizontal row of filter
 * chips, one per section, that marks the selected section. The row keeps no selection state of its
 * own. The caller passes the selected index and receives the tapped index through onSelect, and it
 * must update selected for the highlight to move. Unselected chips show the icon picked from the
 * section title, and the selected chip shows a check mark.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Church
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.dorvolia.android.data.home.HomeCalendarSection
import ru.dorvolia.android.ui.theme.DorvoliaColors

/**
 * Branches are tried in order with case ignored, and the first match wins, so a title containing
 * several substrings gets the earliest icon; a title matching none gets the calendar icon.
 */
fun calendarSectionIcon(title: String): ImageVector = when {
    title.contains("", ignoreCase = true) -> Icons.AutoMirrored.Filled.MenuBook
    title.contains("", ignoreCase = true) -> Icons.Default.Church
    title.contains("", ignoreCase = true) || title.contains("", ignoreCase = true) -> Icons.Default.Person
    title.contains("", ignoreCase = true) -> Icons.Default.Event
    title.contains("", ignoreCase = true) -> Icons.Default.WbSunny
    else -> Icons.Default.CalendarMonth
}

@Composable
fun CalendarPageIndicator(
    sections: List<HomeCalendarSection>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    // LazyRow composes chips only as they scroll into view, with 15 dp padding at both ends and 6
    // dp between chips.
    LazyRow(contentPadding = PaddingValues(horizontal = 15.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Indices run from 0 to sections.size - 1, so a selected value outside that range
        // highlights no chip, and an empty list shows an empty row.
        items(sections.size) { index ->
            val isSelected = selected == index
            // Selected chips use the soft surface and accent colors, and the others use the plain
            // surface and muted colors. The icon has no content description, so accessibility
            // services announce only the label text.
            FilterChip(
                selected = isSelected,
                onClick = { onSelect(index) },
                label = { Text(sections[index].title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) },
                leadingIcon = {
                    Icon(
                        if (isSelected) Icons.Default.Check else calendarSectionIcon(sections[index].title),
                        contentDescription = null,
                        Modifier.size(17.dp),
                        tint = if (isSelected) CalendarCardColors.accent else DorvoliaColors.muted,
                    )
                },
                shape = RoundedCornerShape(12.dp),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = DorvoliaColors.surface,
                    labelColor = DorvoliaColors.muted,
                    selectedContainerColor = DorvoliaColors.softSurface,
                    selectedLabelColor = CalendarCardColors.accent,
                    selectedLeadingIconColor = CalendarCardColors.accent,
                ),
            )
        }
    }
}
