/*
 * Renders the home screen's date card for one LocalDate and passes every user action to callbacks
 * from the caller, keeping no state of its own. CalendarDateCard picks one of two layouts: the
 * full gradient card it draws itself, or the compact HomeCalendarDate. Both show the day number, a
 * capitalized month-year and weekday from the shared Russian formatters at the bottom, and the
 * oldStyleDateLabel text. Both also limit previous/next navigation to the span from 1900-01-01 to
 * 2100-12-31. The card changes only when the caller recomposes it with a new date.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.dorvolia.android.ui.theme.DorvoliaColors
import ru.dorvolia.android.ui.theme.dorvoliaSans
import ru.dorvolia.android.ui.theme.dorvoliaSerif

/**
 * Each button only invokes its callback, so the caller must hold the date and pass the new value
 * back for the card to change. compact chooses the layout and defaults to the full card.
 */
@Composable
fun CalendarDateCard(
    date: LocalDate,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    onSelectDate: () -> Unit,
    compact: Boolean = false,
) {
    // The compact layout is a separate composable, and the early return keeps the full card from
    // also being drawn below it.
    if (compact) {
        HomeCalendarDate(date, onPrevious, onNext, onToday, onSelectDate)
        return
    }

    val ink = DorvoliaColors.ink
    // Past the early return compact is false, so every compact check in this block takes its
    // second value: 20.dp padding, 16.dp spacing, 18.dp day padding, 56.sp/66.sp day number and
    // 22.sp/29.sp month text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.linearGradient(listOf(DorvoliaColors.surface, CalendarCardColors.soft)))
            .padding(if (compact) 16.dp else 20.dp),
        verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weekday pattern yields a lowercase Russian name such as "понедельник".
            // replaceFirstChar with titlecase in the same locale turns it into "Понедельник".
            Text(
                text = date.format(weekday).replaceFirstChar { it.titlecase(dateLocale) },
                modifier = Modifier.weight(1f),
                color = ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            IconButton(onClick = onSelectDate) {
                Icon(Icons.Default.CalendarMonth, contentDescription = "Выбрать дату", tint = ink)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The "calendar-date" and "calendar-date-info" tags are reused in HomeCalendarDate, so
            // tests can find the day number and its text in either layout.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(20.dp))
                    .background(CalendarCardColors.soft)
                    .padding(horizontal = if (compact) 15.dp else 18.dp, vertical = 8.dp)
                    .testTag("calendar-date"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = date.dayOfMonth.toString(),
                    color = CalendarCardColors.accent,
                    fontSize = if (compact) 42.sp else 56.sp,
                    fontFamily = dorvoliaSerif,
                    lineHeight = if (compact) 50.sp else 66.sp,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .testTag("calendar-date-info"),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // LLLL is the standalone month form, so the name appears in the nominative, such
                // as "март" rather than "марта", before it is capitalized.
                Text(
                    text = date.format(monthYear).replaceFirstChar { it.titlecase(dateLocale) },
                    color = CalendarCardColors.accent,
                    fontSize = if (compact) 20.sp else 22.sp,
                    fontFamily = dorvoliaSerif,
                    lineHeight = if (compact) 26.sp else 29.sp,
                )
                // The old-style label is followed by a second line of fixed Russian text, and
                // lineHeight 19.sp spaces the two lines.
                Text(
                    text = "${oldStyleDateLabel(date)}\nпо старому стилю",
                    color = DorvoliaColors.muted,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
            }
        }

        HorizontalDivider(color = DorvoliaColors.border)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Enabled only for dates after 1900-01-01, so on that day the button greys out and
            // onPrevious cannot be called from here. The caller still decides what the new date
            // is.
            FilledTonalIconButton(
                onClick = onPrevious,
                enabled = date > LocalDate.of(1900, 1, 1),
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = DorvoliaColors.surface,
                    contentColor = ink,
                ),
            ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Предыдущий день") }
            // LocalDate.now() reads the device's default time zone on each recomposition, and the
            // button is disabled while the shown date already equals today. weight(1f) lets it
            // take the space between the two arrows.
            TextButton(
                onClick = onToday,
                modifier = Modifier.weight(1f),
                enabled = date != LocalDate.now(),
                colors = ButtonDefaults.textButtonColors(contentColor = ink),
            ) { Text("Сегодня") }
            // Mirrors the previous button: it is disabled from 2100-12-31 on, so 2100-12-30 is the
            // last date from which onNext can fire.
            FilledTonalIconButton(
                onClick = onNext,
                enabled = date < LocalDate.of(2100, 12, 31),
                colors = IconButtonDefaults.filledTonalIconButtonColors(
                    containerColor = DorvoliaColors.surface,
                    contentColor = ink,
                ),
            ) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Следующий день") }
        }
    }
}

/**
 * Tapping anywhere in the first row calls onSelectDate. The arrows sit on a second row beside the
 * old-style label, and the today action is hidden rather than disabled.
 */
@Composable
private fun HomeCalendarDate(
    date: LocalDate,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    onSelectDate: () -> Unit,
) {
    val ink = DorvoliaColors.ink
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // clip comes before clickable so the press ripple follows the 12.dp corners. padding comes
        // after, so the 8.dp vertical margin is part of the touch target. onClickLabel and
        // Role.Button describe the row to accessibility services.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(
                    onClickLabel = "Выбрать дату",
                    role = Role.Button,
                    onClick = onSelectDate,
                )
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .testTag("calendar-date")
                    .clip(RoundedCornerShape(14.dp))
                    .background(DorvoliaColors.softSurface)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = date.dayOfMonth.toString(),
                    color = ink,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = dorvoliaSans,
                    lineHeight = 38.sp,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .testTag("calendar-date-info"),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = date.format(monthYear).replaceFirstChar { it.titlecase(dateLocale) },
                    color = ink,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = dorvoliaSans,
                    lineHeight = 23.sp,
                )
                Text(
                    text = date.format(weekday).replaceFirstChar { it.titlecase(dateLocale) },
                    color = DorvoliaColors.muted,
                    fontSize = 13.sp,
                    fontFamily = dorvoliaSans,
                    lineHeight = 19.sp,
                )
            }
            // The icon has no click handler of its own, so taps on it land on the row and call
            // onSelectDate.
            Icon(
                Icons.Default.CalendarMonth,
                contentDescription = "Выбрать дату",
                modifier = Modifier.size(20.dp),
                tint = DorvoliaColors.muted,
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "${oldStyleDateLabel(date)} · ст. ст.",
                modifier = Modifier.weight(1f),
                color = DorvoliaColors.muted,
                fontSize = 12.sp,
                fontFamily = dorvoliaSans,
                lineHeight = 18.sp,
            )
            // Uses the same bounds as the full card: disabled on 1900-01-01, while the next button
            // is disabled on 2100-12-31.
            IconButton(
                onClick = onPrevious,
                enabled = date > LocalDate.of(1900, 1, 1),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                    contentDescription = "Предыдущий день",
                    tint = ink,
                )
            }
            IconButton(
                onClick = onNext,
                enabled = date < LocalDate.of(2100, 12, 31),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "Следующий день",
                    tint = ink,
                )
            }
        }

        // The full card keeps a disabled "Сегодня" button, but this layout drops the button
        // entirely when the date is today, so the block loses one row of height.
        if (date != LocalDate.now()) {
            TextButton(
                onClick = onToday,
                contentPadding = PaddingValues(horizontal = 0.dp),
            ) {
                Text(
                    text = "Вернуться к сегодня",
                    color = ink,
                    fontSize = 12.sp,
                    fontFamily = dorvoliaSans,
                )
            }
        }
        HorizontalDivider(color = DorvoliaColors.border)
    }
}

/**
 * Shared by both layouts and fixed to ru-RU rather than the device locale, so names stay Russian
 * whatever the system language is.
 */
private val dateLocale: Locale = Locale.forLanguageTag("ru-RU")
/**
 * DateTimeFormatter is immutable, so these top-level instances are built once and reused on every
 * recomposition instead of parsing the pattern each time.
 */
private val monthYear = DateTimeFormatter.ofPattern("LLLL yyyy", dateLocale)
private val weekday = DateTimeFormatter.ofPattern("EEEE", dateLocale)
